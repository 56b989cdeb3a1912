/*
 * Shows one audio playlist in a RecyclerView with a control bar and drives playback by sending
 * action intents to a bound AudioService. onCreate either builds the playlist from resource arrays
 * or asks Audio553827_PlaylistManager to load or expand it; PlaylistManagerReceiver later swaps
 * the result into the shared playlist field and hands it to the service. onStart binds the audio
 * and cache services and registers three local receivers, and onStop undoes all of it. Row context
 * menus offer ringtone, share, track info, caching and transport actions, dispatched by menu group
 * id in onContextItemSelected.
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
 * Acts as its own click, row-click and row-context-menu listener, so refreshPlaylistView passes
 * this instance three times to the PlaylistAdapter. The fields playlist, audioService and
 * audioCacheService are shared by the UI callbacks, the broadcast receivers, the service
 * connections and CacheSyncTask, and any of them may be null at a given moment.
 */
public class Audio553827 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    // Permission request codes, also used as the ringtone context menu groups
    private static final int SET_RINGTONE_REQUEST = 1;
    /**
     * The values 1 to 3 are both runtime-permission request codes and the values of the matching
     * SET_AS_* context menu groups, so one number travels from the menu through the permission
     * flow to onRequestPermissionsResult.
     */
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;
    /**
     * Activity-result code for the system write-settings screen opened by
     * requestWriteSettingsThenSet; onActivityResult reacts only to this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Dialog ids
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Used with the showDialog / onCreateDialog / onPrepareDialog trio. The track-info path shows
     * PROGRESS_DIALOG first, whose preparation starts the lookup, and the lookup result removes it
     * and shows TRACK_INFO_DIALOG.
     */
    static final int PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int SET_AS_RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    /**
     * These three ids must equal SET_RINGTONE_REQUEST, SET_NOTIFICATION_SOUND_REQUEST and
     * SET_ALARM_SOUND_REQUEST, because onContextItemSelected passes the group id unchanged as the
     * request code to ensureStorageThenSet and requestWriteSettingsThenSet.
     */
    private static final int SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID = 2;
    private static final int SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int GET_TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    private static final int PLAY_CACHED_TRACK_CONTEXT_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 12;
    private static final int UNDOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;
    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;
    private static final int PLAY_TRACK_CONTEXT_MENU_GROUP_ID = 15;
    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int RESTART_CONTEXT_MENU_GROUP_ID = 18;
    private static final int DELETE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * -1 marks the accent color as not yet resolved; onCreate fills it from AppInfo, and the share
     * paths pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * The info* strings are the text of the track-info dialog. They are filled by the lookup
     * listener in onPrepareDialog or by setTrackInfo, read in onPrepareDialog, and saved and
     * restored across recreation under the TrackInfo* keys.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; saved only while the dialog shows,
     * reset to 0 for each new lookup, and re-applied by a posted scrollTo.
     */
    int infoScrollY;
    /**
     * True while the track-info dialog should be visible; cleared by its OK button and by cancel,
     * and saved so a recreated activity can suppress the daily playlist refresh.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before showDialog(PROGRESS_DIALOG), read
     * there to start the lookup, cleared when the lookup ends or is cancelled, and saved as a
     * Parcelable so the fetch restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, cancelled in onDestroy and when the progress dialog is cancelled so
     * no result arrives for a dead dialog.
     */
    Cancelable infoTask;
    /**
     * Uri of the last live stream whose lookup gave no info; isNewBadHtml compares against it so
     * that stream is shown with empty info next time instead of being queried again. Saved across
     * recreation.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;
    private static MivorioActivity.ThemeSupportChecker themeChecker = new MivorioActivity.ThemeSupportChecker();
    /**
     * Both pending fields are -1 when no ringtone request is waiting. They carry the request code
     * and row position across the write-settings screen and the permission dialogs, and every exit
     * of that flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder colors until applyThemeColors derives the real active and dimmed inactive colors
     * from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * True when the track resources describe a playlist that must be loaded or expanded by the
     * playlist manager; it decides whether onStop saves the playlist file and onRestart refreshes
     * ads.
     */
    private boolean playlistExpandable;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested covers the gap between
     * bindService and that callback so onStart and playTrackAt do not bind twice, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService for the cache, so onStop unbinds only a binding that
     * was accepted.
     */
    private boolean cacheBound;
    private boolean configChanging;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheCallbacks cacheBinding;

    /**
     * Feature switches that gate both the context menu entries offered and the handlers that act
     * on them; the share flag also gates the cache and transport entries.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the toolbar share action is pinned visible or removed from the options
     * menu.
     */
    private boolean shareMenuEnabled = true;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // The up navigation is offered only when the theme checker reports support for "material".
        return themeChecker.isSupported(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns the class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return The type of this Activity; for Analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * @return The name of the playing event
     */
    private static String getAnalyticsEventName() {
        // Lower-cases the literal and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @return The title of this Activity; for Analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553827_activity_title);
    }

    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    /**
     * Kept so the refresh spinner can be expanded and collapsed after the menu exists; null while
     * the menu is not built or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu was created; onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the menu; set only when the playlist is expandable and
     * restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Inflates the menu, then pins or removes the share item, and either keeps the refresh item
     * (starting a deferred spinner) or removes it and forgets the reference. The three-argument
     * super call finishes the menu setup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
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
     * Repeat items need a loaded playlist to count as handled; the shuffle items apply the mode
     * but leave handled false, so those are also passed to super. Stop is forwarded to the service
     * only when bound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the scroll position first, because re-expanding replaces the adapter's
            // playlist and refreshPlaylistView restores the position from preferences.
            case R.id.refresh:
                saveListPosition();
                openPlaylistManager();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.share:
                // Share the track being played, or else the selected one.
                String musicString = "";
                // Prefers the service's now-playing text unless it is empty or reads no_track, and
                // appends the uri when the current item is remote, e.g. text "Song" and a remote
                // uri gives "Song" wrapped in listening_to, then a space and the uri.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        musicString = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (musicString.length() > 0) {
                            musicString += " ";
                        }
                        musicString += currentTrack.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service the local playlist's current item is described
                    // instead; describeTrack already wraps its result in listening_to, and returns
                    // an empty string for an item with neither title nor uri.
                    musicString = describeTrack(playlist.getCurrentItem());
                }

                // The fallback names the app, so the share text is not empty.
                if (musicString.length() == 0) {
                    musicString = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, musicString);
                startActivity(sendIntent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: the control bar is inflated before buttons are looked up, the saved state is
     * read before the playlist decision (it sets showingTrackInfo and the expandable flags), and
     * theme colors are applied last when every control view exists.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Used to receive Intents from the services.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553827_activity_title);

        // Initialize player controls
        ViewStub stub = findViewById(R.id.music_controls);
        // setInflatedId(View.NO_ID) leaves the inflated root with the id from its own layout; if
        // inflation returns null the stub is hidden so no empty space remains.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks in several later methods, so the content layout
        // must contain the recycler view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Restore any state information
        boolean restoringTrackInfo;
        // A saved bundle means recreation: dialog, lookup, status text and spinner flags come back
        // from it, and a non-null saved pendingItem marks a lookup to resume.
        if (bundle != null) {
            // restoringTrackInfo becomes true when the dialog was showing or a fetch was in
            // progress (a saved pendingItem).
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launching intent is read only on a fresh start, so a recreated activity does not
        // replay the auto-play request. autoPlayTrack stays -1 when the extra is absent.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, passed to the manager as the maximum age
        // of the saved playlist file.
        final long REFRESH_DELAY_MILLISECS = (24 * 60 * 60 * 1000); // 1 day

        // See if we need to fetch the playlist file first
        if (!Audio553827_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only when the playlist manager is neither loading nor expanding; otherwise a
            // broadcast from the running job will deliver the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553827_track_types,
                    R.array.Audio553827_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillisecs = 0;
                // While the info dialog is showing or being restored, a max age of 0 is sent in
                // place of one day.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillisecs = REFRESH_DELAY_MILLISECS;
                }

                Intent i = new Intent("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.action.LOAD",
                        null, this, Audio553827_PlaylistManager.class);
                i.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME",
                        "Audio553827_playlist.json");
                i.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
                startService(i);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored shuffle and repeat modes, and the class name as its id, then
                // bound to the list at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = "Audio553827/playlist_5";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                        R.array.Audio553827_track_files,
                        R.array.Audio553827_track_titles,
                        R.array.Audio553827_track_descriptions,
                        R.array.Audio553827_track_types);
                tracksExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                tracksExpander.playbackOrder = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();

                // Wire up the data adapter to work with the list
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, so no new request is sent; on a fresh start the
            // expandable flags are recomputed, and a running expansion shows the spinner.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553827_track_types, R.array.Audio553827_track_files);
            }
            if (Audio553827_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Let the volume keys control the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // The current display rotation is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the control colors from the toolbar theme;
        // onToolbarSwatchReady can later call it again with a real color.
        applyThemeColors(-1);
    }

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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * This callback gets executed when the user touches one of the player buttons.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingPlaylist is true only when audioService is non-null, so the dereference
            // below is covered.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and passes a toast text, unlike the options
            // menu, which passes null and shows no toast.
            Playlist.PlaybackOrder order = getShuffleMode();
            if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                applyShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, e.g. a user on ONE_TRACK taps
            // once and gets ALL_TRACKS with the "repeating all songs" toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    private View infoView;

    /**
     * TRACK_INFO_DIALOG keeps its inflated view in infoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. Cancelling PROGRESS_DIALOG cancels the
     * lookup and removes the dialog only when a task is running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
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
     * Runs on every showDialog. For the info dialog each optional field's heading, divider and
     * text are shown together when the value is non-empty and hidden together otherwise; for the
     * progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Only filled while showingTrackInfo is set and the view was inflated; an empty title
            // falls back to the track_has_no_title string.
            if (showingTrackInfo && infoView != null) {
                TextView titleView = infoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistView = infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(infoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumView = infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(infoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearView = infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(infoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(infoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionView = infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(infoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the dialog lays out the new text;
                        // scrolling earlier would be clamped to the old content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == PROGRESS_DIALOG) {
            // pendingItem is re-assigned before each lookup because the listener and callbacks
            // clear it when they finish.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For live streams the lookup runs only when the uri is non-null and differs from
                // lastBadHtml. Otherwise empty info is shown at once, with only the title and
                // description.
                if (item.trackType.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        InfoAsyncTask task = new InfoAsyncTask(new Audio553827TrackLookupCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                InfoLoadListener listener = new InfoLoadListener() {
                    @Override
                    public void onInfoLoaded(TrackDetails details) {
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
                        // The looked-up title wins only when non-empty; missing details leave
                        // album, artist and year blank while the description always comes from the
                        // playlist item.
                        infoTitle = details != null && details.title != null && details.title.length() > 0 ? details.title : item.title;
                        infoAlbum = details != null ? details.album : "";
                        infoArtist = details != null ? details.artist : "";
                        infoYear = details != null ? details.year : "";
                        infoShoutcast = "";
                        infoDescription = item.description;
                        infoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);
                    }
                };
                // Asset tracks are read from the APK: with folder "music" and uri "a.mp3" the path
                // is "music/a.mp3", and without a folder it is just the uri. If openFd fails, the
                // pending state is cleared and a fallback runnable is posted.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio553827FallbackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Any other track type has its metadata fetched from the uri by MetadataFetchTask.
                MetadataFetchTask task = new MetadataFetchTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item there is nothing to fetch. The progress dialog is removed, and the
            // failure reported, after the current showDialog call returns.
            if (handler != null) {
                // Posted rather than run inline because this executes inside showDialog, before
                // the progress dialog is fully shown.
                handler.post(new Audio553827UnableToGetInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu radio item that matches the current shuffle and repeat modes each time
     * the menu opens, so it follows changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app996796.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadShuffleMode returns a value whenever preferences exist (SEQUENTIAL if nothing is
     * stored), so the playlist and service fallbacks apply only when preferences are null. An
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder order = loadShuffleMode();
        if (order == null) {
            if (playlist != null) {
                order = playlist.playbackOrder;
            } else if (audioService != null) {
                order = audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the shuffle
     * drawable and tints it inactive.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder order) {
        int color;
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (order) {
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
     * Sets the order on the local playlist, reshuffling it for SHUFFLE, then on the service's
     * playlist. The service copy is reshuffled only when there is no local playlist or its order
     * differs, so one shared or same-order playlist is not shuffled a second time.
     */
    private void applyShuffleMode(Playlist.PlaybackOrder order, String toastText) {
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;

            if (order == Playlist.PlaybackOrder.SHUFFLE
                    && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(order);

        // commit() writes synchronously, so getShuffleMode reads the new mode immediately
        // afterwards.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastText != null && !toastText.isEmpty()) {
            showToast(toastText);
        }
    }

    /**
     * Same lookup as getShuffleMode: the stored preference wins and defaults to OFF; the playlist
     * and service are consulted only when preferences are null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * ALL_TRACKS and ONE_TRACK end tinted with activeColor and OFF with inactiveColor; the final
     * setColorFilter decides the tint in every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case OFF:
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    color = inactiveColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated before the local playlist and the icon, and the mode is persisted so
     * later getRepeatMode calls and new playlists pick it up.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && !toastText.isEmpty()) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaybackOrder loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the stored first visible row, defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pageIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pageIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, e.g. an
     * empty list, which is stored as 0. The player state and current track index are stored too
     * when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pageIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pageIndex == -1) {
                pageIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pageIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position and starts the cache sync. With a bound service it also handles a
     * deferred auto-play request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553827);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();

        if ((playlist != null) && (audioService != null)) {
            // Start a track that was requested before the playlist was ready
            if (autoPlayTrack >= 0) {
                // A new track starts only when the service is stopped, or paused on a different
                // playlist; e.g. a service paused on this same playlist keeps its pause.
                // autoPlayTrack is cleared either way so the request runs once.
                boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startNewTrack = audioService.isStopped()
                        || (audioService.isPaused() && !playingSelectedPlaylist);
                if (startNewTrack) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play track, autoStartPending decides whether track 0 starts under
                // the same stopped-or-paused rule.
                if (!autoStartPending) {
                    return;
                }
                boolean playingSelectedPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean startNewTrack = audioService.isStopped()
                        || (audioService.isPaused() && !playingSelectedPlaylist);
                if (startNewTrack) {
                    playTrackAt(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * Before the menu exists the request is remembered in progressWhenReady and started by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // Tell the audio service to start playing the selected track
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected decodes. Invalid positions or a missing playlist add nothing; the
     * ringtone entry needs telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GET_TRACK_INFO_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(SET_AS_RINGTONE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(SHARE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            // Cache and transport entries (groups 11-19), offered under the checks their handlers make
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                menu.add(PLAY_CACHED_TRACK_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null && item != null) {
                menu.add(UNDOWNLOAD_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(PLAY_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the row that is the current track of the
            // playlist the service is playing.
            boolean currentInService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (currentInService) {
                menu.add(PAUSE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_pause);
                menu.add(STOP_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && (currentInService || audioCacheService != null)) {
                menu.add(RESTART_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_rewind);
            }
            if (item != null) {
                menu.add(DELETE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    /**
     * Moves the local cursor, then starts the service only if the adapter has an item at that
     * index. If the service is not bound yet it binds and returns, leaving the UI update to
     * onServiceConnected; trackTitleView is cleared so the title view is looked up again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and telephony for a ringtone. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type; each failure shows its own toast.
     */
    private void setAsRingtoneOrSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            i.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(i);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsRingtoneOrSound and throws
     * IllegalArgumentException for anything else.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Remembers the request, then asks the user before opening the system write-settings screen
     * for this package; onActivityResult continues the flow. Cancel, the negative button or a
     * dismissed dialog clear the pending request.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        String dialogTitle = getString(R.string.write_settings_permission_request);
        showConfirmDialog(dialogTitle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app996796"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Ignores resultCode and re-checks canWriteSettings, continuing to the storage step only when
     * a request is still pending; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    ensureStorageThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 the permission is granted at install time, so only newer systems ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean allowed = false;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            allowed = true;
        } else {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE, e.g. on a
     * Wi-Fi-only tablet, means no telephony.
     */
    private boolean hasTelephony() {
        boolean telephonyEnabled = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            telephonyEnabled = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephonyEnabled;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE and returns, leaving the
     * work to onRequestPermissionsResult, or, when already granted, performs the matching action
     * and clears the pending state.
     */
    private void ensureStorageThenSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the request is sent only after the user
            // confirms, using pendingRequestCode so the result arrives under the sound type's
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String dialogTitle = getString(R.string.file_save_permission_request);
                showConfirmDialog(dialogTitle,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio553827.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_SOUND_REQUEST:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_SOUND_REQUEST:
                setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request codes 1 to 3 map back to the sound types and use the stored row index; a denial does
     * nothing. Pending state is cleared for every code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_NOTIFICATION_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_ALARM_SOUND_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private String statusText;

    /**
     * statusText mirrors the shown title so it survives recreation and so other code can tell
     * whether the title currently reads no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isPlayerUiEnabled() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isDebugBuild() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks for
     * the file inside the service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands the given playlist to the service, keeping the current track position when possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds another instance of the same playlist, the current index is
        // carried over: the service's index is kept if it still points at its current item,
        // otherwise the item is searched by identity and then by uri, e.g. a reloaded list where
        // the track moved from 3 to 5 gets index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.dumpDebugInfo();
                // A service playlist that is a different playlist altogether ends the sync,
                // leaving the service untouched.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied onto the new playlist before the handover so rows
                // show the right playing state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so a
     * service busy with another playlist leaves this screen's controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopping clears the title unless it already reads no_track, and resets the
                    // seek bar and time.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isPlayerUiEnabled();
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused shows the play button and blinks the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the adapter can show which track is
                // playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the progressbar position if applicable
                if (seekBar != null) {
                    // The position shares units with the seek bar maximum, which updatePlayerUi
                    // sets from the service duration.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app996796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // Set the elapsed time display
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    isDebugBuild();
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text while stopped is blanked unless
                // the title already reads no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !(statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev842139.app996796.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app996796.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch; TRACK_CHANGED has no effect here.
                String errorMsg = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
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

    /**
     * Handles the manager's results: loaded and expanded playlists replace the local one, a failed
     * load starts an expansion, and an expansion error stops the spinner. PLAYLIST_SAVED is
     * received but changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the swap: true when the service has no playlist or holds the
                // same playlist as the old local one, so it is then switched to the new instance.
                boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are read before the swap and applied to the loaded playlist,
                // so the user's stored choices override whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder order = getShuffleMode();

                Playlist loadedPlaylist = Audio553827_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    // The sync runs before the adapter refresh so the new playlist carries the
                    // service's current index and state when the rows are drawn.
                    syncServicePlaylist(playlist);

                    // Wire up the data adapter to work with the populated list
                    refreshPlaylistView();
                    updateModeIcons();

                    // Save the playlist after the service had the chance to reset invalid values.
                    savePlaylistFile();

                    // isPlaying implies audioService was non-null when computed.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isPlayerUiEnabled();
                    updatePlayerUi();
                    isDebugBuild();

                    if ((audioService != null) && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist could not be loaded, so expand it again
                openPlaylistManager();
            } else if ("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, without saving here; the expansion request already asks
                // the manager to save afterwards. The spinner stops whether or not a playlist
                // arrived.
                boolean isPlaying = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder order = getShuffleMode();

                Playlist expandedPlaylist = Audio553827_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = order;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isCacheEnabled();
                }
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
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

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Exactly one of the two buttons is visible; pause shows only when playing and the service
     * holds this playlist, e.g. the service playing another playlist shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Looks up the seek bar on every call because onStop clears it. With the service playing this
     * playlist it syncs max, position, times and title, and starts the one-second updater if
     * playing; otherwise it resets every control to no_track and 0:00.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (!audioService.isPrepared()) {
                    seekBar.setProgress(0);
                } else {
                    // Setting the maximum first makes later positions map onto the bar, e.g.
                    // duration 180000 and position 90000 draws the thumb at half.
                    seekBar.setMax(audioService.getDuration());

                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 from the service is shown as 0 and 0:00.
                    int position = audioService.getCurrentPosition();
                    String msg;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        msg = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        msg = "0:00";
                    }
                    setCurrentTimeText(msg);

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        msg = TimeFormatter.format(duration);
                    } else {
                        msg = "0:00";
                    }
                    setTotalTimeText(msg);

                    // Starts the self-reposting updater only while audio plays; paused playback
                    // keeps the last position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

                // Only user drags seek, and only while the service plays this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset everything
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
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
     * Updates the bar and time label, then reposts itself every 1000 ms while the service plays.
     * It stops when playback stops or when seekBar is null, which onStop ensures.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                isDebugBuild();
            }
        }
    };

    /**
     * True only when the service is bound, a local playlist exists, and the service's playlist is
     * the same playlist by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * Makes the time visible again, since the blinker may have stopped on its hidden phase.
     */
    private void stopBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Seeds the manager's static current playlist with a freshly built expander before sending
     * EXPAND with the four resource array ids, and asks it to save the file afterwards; the result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void openPlaylistManager() {
        Intent i = new Intent("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553827_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = "Audio553827/playlist_5";
        playlistExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        playlistExpander.playbackOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Audio553827_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        i.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553827_track_files);
        i.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553827_track_titles);
        i.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553827_track_descriptions);
        i.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553827_track_types);
        i.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553827_playlist.json");
        i.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        startRefreshSpinner();
    }

    /**
     * The playlist is handed over through the manager's static slot rather than the intent, so it
     * is set just before the SAVE request.
     */
    private void savePlaylistFile() {
        Intent i = new Intent("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.action.SAVE", null,
                this, Audio553827_PlaylistManager.class);
        i.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553827_playlist.json");

        Audio553827_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * The scroll position is saved on each pause so refreshPlaylistView can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * With -1 the active color comes from the toolbar theme's primary text color; if no toolbar
     * theme resolves, activeColor keeps its previous value. The inactive color is a dimmed active
     * color when a theme exists, or equal to it otherwise.
     */
    private void applyThemeColors(int controlColor) {
        // Derive the active color from the toolbar theme when none is given
        if (controlColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = controlColor;
            }
        } else {
            activeColor = controlColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // Apply the playback controls colors
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators start inactive; updateModeIcons later tints an enabled mode active.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A toolbarColor of -1 leaves the control bar background unchanged, but the control colors are
     * still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int controlColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service once per start, binds the cache service, and registers each receiver
     * only if it is not already registered. The closing updatePlayerUi usually runs before binding
     * completes, so it shows the reset state until onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev842139.app996796.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a refused binding is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app996796.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553827.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds whatever was bound or requested, and unregisters all three receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio553827_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Clearing seekBar ends the progressUpdater loop on its next run; trackTitleView is found
        // again by setTrackTitle.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
        // The time stops blinking; onServiceConnected starts it again for a paused track.
        stopBlink();
    }

    /**
     * The item id is the row position set in onItemContextMenu, and the group id picks the action.
     * Handled groups return true, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            Intent i = null;
            switch (groupId) {
                case SET_AS_RINGTONE_CONTEXT_MENU_GROUP_ID:
                case SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID:
                case SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP_ID:
                    // The feature flags are checked again here; write-settings access is obtained
                    // before storage permission, and both paths end in setAsRingtoneOrSound.
                    if (((groupId == SET_AS_RINGTONE_CONTEXT_MENU_GROUP_ID) && ringtoneEnabled)
                            || ((groupId == SET_AS_NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID) && notificationSoundEnabled)
                            || ((groupId == SET_AS_ALARM_SOUND_CONTEXT_MENU_GROUP_ID) && alarmSoundEnabled)) {
                        if (canWriteSettings()) {
                            ensureStorageThenSet(groupId, position);
                        } else {
                            requestWriteSettingsThenSet(groupId, position);
                        }
                    }
                    break;

                case SHARE_CONTEXT_MENU_GROUP_ID:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                String text = describeTrack(currentItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, accentColor));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    break;

                // Setting pendingItem before showDialog matters, because onPrepareDialog reads it
                // to start the lookup.
                case GET_TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;

                // A bound cache service downloads directly; without one the request is sent as a
                // DOWNLOAD intent with AUTOPLAY false.
                case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;

                case DELETE_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; without one the selection does nothing.
                case UNDOWNLOAD_CONTEXT_MENU_GROUP_ID:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Builds a PendingIntent that starts the track in AudioService with its index,
                // playlist id, manager prefix, title and a nested PendingIntent to load the
                // playlist file, and passes it with the download so playback can begin once the
                // file is cached.
                case PLAY_CACHED_TRACK_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                            // Two separate RequestCodes.next() values keep the load and play
                            // PendingIntents distinct, since PendingIntents to the same component
                            // with the same request code can be matched and reused.
                            int autoplayRequestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app996796.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio553827_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio553827_PlaylistManager.createLoadIntent(this,
                                    "Audio553827_playlist.json");
                            playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayRequestCode,
                                    playIntent, 0);

                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                break;
                            }

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case PLAY_CONTEXT_MENU_GROUP_ID:
                case PLAY_TRACK_CONTEXT_MENU_GROUP_ID:
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing, and clear resume state so nothing restarts on reload.
                case PAUSE_CONTEXT_MENU_GROUP_ID:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSelected && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnLoad(false);
                            startService(new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                case STOP_CONTEXT_MENU_GROUP_ID:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSelected && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnLoad(false);
                            startService(new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                    break;

                // For the playing track this seeks to 0 and resets its cached size; for another
                // row it resets only the cached size, which needs the cache service. Rows are
                // redrawn only if something changed.
                case RESTART_CONTEXT_MENU_GROUP_ID:
                    if ((audioService != null) && (playlist != null)) {
                        boolean restarted = false;
                        boolean isSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isSelected && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(position), 0);
                            }
                            restarted = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(position), 0);
                            restarted = true;
                        }
                        if (restarted) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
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
     * Example: title "Song", album "Live", artist "Band", year "1999" gives "Song (Live, Band,
     * 1999)". With only a year it gives "Song (1999)". Remote items add a space and the uri. With
     * no title, the uri alone is used. A non-empty result is wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        // A null item, or one with neither title nor uri, returns an empty string unwrapped, so
        // callers test the length before using it.
        String res = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                boolean hasArtist = ((trackArtist != null) && trackArtist.length() > 0);
                boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                res += item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    res += " (";
                    if (hasAlbum) {
                        res += trackAlbum;
                        if (hasArtist) {
                            res += ", " + trackArtist;
                        }
                        if (hasYear) {
                            res += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        res += trackArtist;
                        if (hasYear) {
                            res += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        res += trackYear;
                    }
                    res += ")";
                }
                if (item.isRemote()) {
                    if (res.length() > 0) {
                        res += " ";
                    }
                    res += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                res = item.uri;
            }
        }

        return res.length() > 0 ? getString(R.string.listening_to, res) : res;
    }

    /**
     * Builds the info dialog text for a live stream; other fields are blanked because stream
     * lookups give no album, artist or year.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // Compared by identity with the shared empty instance; a real result adds the song title
        // after two line separators and a multi-line block of status, listener counts and bitrate.
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            infoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                    : item.title;
            shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the dialog switch to the handler, which was
     * created on the activity's thread. A stream whose info came back empty is remembered in
     * lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(item, shoutcastInfo);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // A stream that gave no info is not fetched again.
                    if (isNewBadHtml(item.uri) && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Track index to start once the playlist and service are ready; -1 means none. onCreate fills
     * it from the AutoPlayTrack extra, and playback consumes it once.
     */
    int autoPlayTrack = -1;
    /**
     * Requests that track 0 start once playlist and service are both ready; onCreate clears it and
     * an auto-play track takes precedence.
     */
    boolean autoStartPending;

    // Blinks the elapsed time while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Phase of the pause blink; each blinker run applies the phase to the elapsed-time view and
     * then flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that drives the UI.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Reuses one Toast so quick taps replace its text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Takes the service from the binder's reference, refreshes the controls, and restarts the
     * blink for paused playback of this playlist. It then reconciles playlists and runs a pending
     * auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            isDebugBuild();
            if ((audioService != null) && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Initialize the service's playlist
            if ((playlist != null) && (audioService != null)) {
                // A non-empty service playlist that is the same playlist is adopted, so activity
                // and service share one instance with the live index; an empty or missing one is
                // replaced by the local playlist. A different non-empty playlist stays with the
                // service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnLoad(isCacheEnabled());
                }
                isCacheEnabled();
                // An auto-play track from the launching intent wins over autoStartPending. Each is
                // consumed once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at its data file, merges this screen's own cache file into it, and
     * starts the cache sync now that a cache exists.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio553827_cache.dat");
            isCacheEnabled();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
            isCacheEnabled();
        }
    };

    /**
     * One listener serves both buttons; its which argument distinguishes positive from negative,
     * and dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    // Brings the cache states of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and services through it.
         */
        Audio553827 activity;

        /**
         * Walks every track until cancelled and brings the cache service's records in line with
         * the files on disk and the current playback state, returning whether anything changed.
         * Without a bound audio service only the file checks run.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist aPlaylist = activity.playlist;
            boolean changed = false;
            if ((aPlaylist != null) && (activity.audioCacheService != null)) {
                // When CachePolicy.isStorageAvailable() returns false, cached files count as
                // missing, so flagged items are unflagged and downloaded items are reset to NONE.
                boolean believeCache = CachePolicy.isStorageAvailable();
                boolean rebuildQueue = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            // Playback marks are kept only for the track the service plays from
                            // this playlist; AudioItem.empty() stands for no playing track.
                            boolean playingThisTrack = item.isSameTrack(playingTrack);
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A cached item whose file is gone is unflagged; a DOWNLOADED item
                                // is flagged if its file exists, otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(believeCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlagged(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (believeCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheItemState cacheState = cacheItem.state;
                                // Queued downloads are re-sent when CachePolicy allows downloads;
                                // stale PLAYING or STREAMING marks on other tracks become STOPPED.
                                if (rebuildQueue && (cacheState == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheItemState.PLAYING)
                                        || (cacheState == CacheItem.CacheItemState.STREAMING))
                                        && (!playingCurrentPlaylist || !playingThisTrack)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing track gets STREAMING or PLAYING, or PAUSED when paused;
                            // a track that is neither playing nor paused keeps its state.
                            if (playingCurrentPlaylist && playingThisTrack) {
                                CacheItem.CacheItemState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fromUri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int numTracks = activity.playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // Same file checks without a service: valid cached items are
                                // skipped, and other items change only from DOWNLOADED.
                                if (cacheItem.cached) {
                                    if (believeCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlagged(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (believeCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlagged(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                @SuppressWarnings("unused")
                AudioCacheService unused = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * Redraws the rows only when the sync changed something and was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled() && ((Boolean) result) && (activity.recyclerView != null)) {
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
     * Only onStop cancels and clears this field, so one sync runs per start; later calls in the
     * same start do nothing.
     */
    private CacheSyncTask cacheSyncTask;

    // Runs once both the cache service and the playlist are there; onStop cancels it
    private void startCacheSync() {
        // Called from refreshPlaylistView and from the cache service connection, so whichever of
        // playlist and cache becomes ready last starts the sync.
        if (cacheSyncTask == null && audioCacheService != null && playlist != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
}
