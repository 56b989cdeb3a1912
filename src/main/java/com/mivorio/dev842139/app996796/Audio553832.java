/*
 * Runs an audio playlist screen whose list and transport controls drive a bound AudioService, with
 * a bound AudioCacheService for downloads. onStart binds both services and registers local
 * broadcast receivers, and onStop may save the playlist, then unbinds and unregisters them, so
 * most methods must cope with audioService, cacheService or playlist being null. The playlist is
 * built from resource arrays or loaded and expanded by Audio553832_PlaylistManager, whose result
 * arrives by broadcast and is then shared with the service. Shuffle and repeat modes persist in
 * shared preferences. A per-track context menu sets system sounds, shares, manages the cache and
 * opens a track info dialog.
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
import android.content.res.AssetManager;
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

public class Audio553832 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean ready = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the "material"
     * feature is supported for this context.
     */
    private static ThemeSupportChecker themeChecker = new ThemeSupportChecker();

    /**
     * Last toolbar swatch colour passed to onToolbarSwatchReady, applied as the background of the
     * controls bar; it keeps the int default of 0 until a swatch other than -1 arrives.
     */
    private int swatchColor;

    /**
     * Filled in onServiceConnected from the binder's service reference and cleared in onDestroy.
     * Binding is asynchronous, so every control path checks it for null before sending intents or
     * reading state, and a click made before the connection does nothing.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, the download, download-and-play and
     * delete menu actions fall back to starting AudioCacheService with an intent instead of
     * calling it directly.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Holds the bindService result from onStart and is set again by onServiceConnected; onStop
     * unbinds only when it is true and then clears it, and a disconnect also clears it.
     */
    private boolean cacheBound;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The sound choice (menu type 1, 2 or 3 and the track index) kept while the user is away on
     * the write-settings screen or the storage permission dialog. -1 in either field means nothing
     * is pending, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list the adapter shows. It can be swapped for the service's own instance in
     * onServiceConnected, or for the manager's loaded list on a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast, so code should not keep an old reference to it.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;

    private CacheCallbacks cacheBinding;
    /**
     * At most one sync runs at a time because startCacheSync starts a task only while this is
     * null. onStop cancels it and resets it to null, which lets the next start run a new sync.
     */
    private CacheSyncTask syncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast toast = null;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was asked for before the options menu existed.
     * startProgress sets it when refreshItem is null, and onCreateOptionsMenu replays
     * startProgress once the item is found; it is also kept in the saved instance state.
     */
    private boolean progressWhenReady;

    /**
     * applyTheme recomputes both: activeColor tints the main controls and texts, and inactiveColor
     * is the dimmed tint for shuffle and repeat while they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share actions pass it to
     * AppInfo.getAppName when they fall back to the app name.
     */
    int accentColor = -1;
    /**
     * serviceBound is set only by the connection callbacks, while bindRequested is set as soon as
     * bindService is called, so onStart does not issue a second bind while the first is still
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected, so turning one off hides the entry and also ignores a stale selection
     * of it.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When true, track 0 starts as soon as both the service and the playlist are available, in
     * onServiceConnected or refreshList; onCreate sets it to false.
     */
    private boolean autoStartPending;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean shareVisible = true;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retaining;
    /**
     * The visibility the blinker applies on its next tick; each tick applies it and then inverts
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Whether the refresh menu item is kept; onCreate sets it from whether the playlist is
     * expandable, and it is carried in the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It chooses between
     * loading the list through Audio553832_PlaylistManager and building it from resources, and
     * decides whether onStop saves the list and onRestart refreshes ads.
     */
    private boolean playlistExpandable;

    /**
     * Created with the activity, so posted runnables run on the main thread; the info-dialog code
     * posts through it so dialogs are changed from there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, taken from the default display.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none, read only on first
     * creation. Whichever of onServiceConnected and refreshList first finds both service and
     * playlist uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle; saved and restored so the title survives recreation, and
     * compared with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * The track info dialog's state: whether it is showing and the strings it displays.
     * showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate
     * carry them across recreation so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The running info lookup, if any. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it once results arrive.
     */
    Cancelable infoTask;
    /**
     * URI of the last live stream whose lookup gave no info; isNewBadHtml compares against it so
     * the same stream is not fetched again. It is volatile so a write is seen by any thread that
     * reads it afterwards.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being looked up. It must be set before showDialog(3), because
     * onPrepareDialog reads it to start the lookup; it is parcelled into the saved state so the
     * lookup can resume after recreation.
     */
    AudioItem pendingItem;
    private View infoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * restored by a post in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int infoScrollY;

    protected LinearLayoutManager layoutManager;

    /**
     * Reconciles the activity's playlist with the service once the bind completes, and consumes
     * any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be this app's ServiceBinder; the reference it holds can yield null,
            // so the later steps check audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls reflect the service's
            // state for the list the activity held at connection time.
            refreshPlayback();
            // A paused track of this list makes the current time blink, as a Paused broadcast
            // would.
            if (audioService != null && isPlayingCurrentList()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With a non-empty service list that is the same playlist, the activity adopts the
                // service's instance so both share one current index and order; with a null or
                // empty service list, the service is given the activity's list. A different
                // non-empty list is left alone, so the service keeps playing it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Playback from the adopted list starts at the track beginning rather than
                        // at a stored resume point.
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnLoad(false);
                }
                // A track index from the launch intent takes priority over autoStartPending. Both
                // are consumed here, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // Indicators are refreshed last, after the list that getPlaybackOrder and
            // getRepeatMode may fall back to has been settled.
            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is given its file name, the activity-specific cache file
     * name is passed to mergeAndDelete, and a cache sync is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553832_cache.dat");
            // Does nothing while the playlist is still null; refreshList calls startCacheSync
            // again once a list exists.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops cacheBinding.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Example: the first tick after a pause, with blinkVisible false, hides the time
                // and sets the flag true, so the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then reposts itself on the seek bar every 1000
     * ms while the service reports playing. The loop ends when playback stops, when onStop clears
     * seekBar, or when audioService is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; SeekBar clamps the -1 to its
                    // minimum and the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. The result
        // code is ignored and canWriteSettings is checked again instead, since that screen returns
        // no grant result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues the stored sound choice only when both pending fields are still set;
                // when the right is still missing both are cleared so a later result cannot replay
                // an old choice.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only where the shared checker reports the "material" feature as
        // supported.
        return themeChecker.isSupported(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553832_activity_title);
    }


    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A colour of -1 means no swatch, and the controls background is then left as it is. The
        // text colour goes to applyTheme either way, where -1 makes it take colours from the
        // toolbar theme.
        if (color != -1) {
            swatchColor = color;
            LinearLayout container = findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(textColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes here are the menu sound types 1 to 3 that setSoundWithPermission
            // passes to requestPermissions. setSound takes RingtoneManager types, so code 3
            // (alarm) is passed on as TYPE_ALARM.
            case 1: {
                // The grant result carries no track, so the index comes from pendingTrackIndex,
                // set by setSoundWithPermission before the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared for every request code, including ones passed to super, so no choice outlives
        // its permission dialog.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    public void onClick(View view) {
        // Play, pause and stop act only when the service is bound; previous and next send intents
        // when the service is playing this list and otherwise only move the local cursor.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this activity's list before the PLAY intent, so tapping
                    // play also switches the service away from another playlist; the track is the
                    // list's current index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentList()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // With the service unbound or busy with another list, only the highlighted
                    // track moves and the list is redrawn; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentList()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL, including SHUFFLE, is switched to SEQUENTIAL,
                // so the button toggles between the two.
                if (getPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
            }
        }
    }


    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes to playTrack.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        // Each item's group id names the action and its item id is the track index, which
        // onContextItemSelected decodes; an invalid index or a missing playlist leaves the menu
        // empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs hasPhone, since setSound refuses a ringtone on a
            // device without telephony.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // Cache and transport entries (groups 11-19), offered under the checks their handlers make
            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            // Offered whenever the cache service is bound, whatever the item's download state.
            if (cacheService != null && audioItem != null) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, index, 0, R.string.audio_context_menu_play);
            // Pause and stop apply only to the track that is current in the service's copy of this
            // same playlist.
            boolean currentInService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (currentInService) {
                menu.add(16, index, 0, R.string.audio_context_menu_pause);
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
            }
            // Rewind is offered for that current track, or for any track while the cache service
            // is bound, matching the two branches of group 18 below.
            if (audioService != null && (currentInService || cacheService != null)) {
                menu.add(18, index, 0, R.string.audio_context_menu_rewind);
            }
            if (audioItem != null) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 or an unknown group goes to super; every known group returns true even when
        // its guard skips the action. Group 15 plays the track just as group 14 does.
        int id = item.getItemId();
        Intent intent = null;
        if (id != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // URI and AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable()) {
                            if (!audioItem.trackType.isLiveStream()) {
                                // A fresh request code per call keeps this PendingIntent distinct:
                                // with flags 0, asking for one whose intent and request code match
                                // an existing PendingIntent returns the old one with its old
                                // extras, so a reused code could play the wrong track.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev842139.app996796.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The manager prefix and a PendingIntent for the manager's LOAD of
                                // the saved playlist file travel in the play intent; that load
                                // PendingIntent gets its own new request code for the same reason.
                                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_MANAGER_PREFIX", Audio553832_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio553832_PlaylistManager.createLoadIntent(this, "Audio553832_playlist.json");
                                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent playIntentPending =
                                        PendingIntent.getService(this, requestCode, playIntent, 0);
                                // This PendingIntent is what the cache service receives for
                                // autoplay, either as an argument of download or in the
                                // AUTOPLAY_INTENT extra; if getService returned null nothing is
                                // downloaded and a toast reports it.
                                if (playIntentPending != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, playIntentPending);
                                    } else {
                                        intent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY_INTENT", playIntentPending);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    // Rewind: the current track of this list is sought to 0 with resume turned
                    // off, and with a bound cache service the item's cache size is set to 0; a
                    // non-current track only has its size reset, which needs the cache service.
                    boolean limitSet = false;
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = sameList && playlist.isCurrentIndex(id);
                        if (isCurrent) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String itemUri = playlist.getUri(id);
                                cacheService.setSize(itemUri, 0);
                            }
                            limitSet = true;
                        } else if (cacheService != null) {
                            String itemUri = playlist.getUri(id);
                            cacheService.setSize(itemUri, 0);
                            limitSet = true;
                        }
                        // The list is redrawn only when something was changed.
                        if (limitSet) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = sameList && playlist.isCurrentIndex(id);
                        if (isCurrent) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnLoad(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrent = sameList && playlist.isCurrentIndex(id);
                        if (isCurrent) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnLoad(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Stores the item for onPrepareDialog, which starts the lookup when
                            // dialog 3 is shown.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone
                    if (ringtoneAllowed) {
                        // Without the right to write system settings, requestWriteSettings stores
                        // the choice and asks first; onActivityResult then resumes it.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettings(1, id);
                        }
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettings(2, id);
                        }
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettings(3, id);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // getNowPlayingText already wraps the text in listening_to; an
                                // empty result falls back to listening_to with the app name.
                                String trackName = getNowPlayingText(audioItem);
                                final String playingText;
                                if (trackName.length() == 0) {
                                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                } else {
                                    playingText = trackName;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // intent is non-null only when the item was found.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons and list, restores saved state, reads the
        // auto-play extra and then obtains a playlist, either by building it from resources at
        // once or by asking the playlist manager, whose answer comes later as a broadcast.
        super.onCreate(savedInstanceState);
        // Must be set here because onStart registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar title text
        setToolbarTitle(R.string.Audio553832_activity_title);

        // Setup the controls
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking one from the stub. onToolbarSwatchReady looks that root up as
            // R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the stub is inflated, since they live in the inflated
        // controls layout.
        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Recycler view parts
        recyclerView = findViewById(R.id.recycler);
        // Tells RecyclerView its own size does not depend on the adapter's contents, so content
        // changes need no relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        final Intent intent;
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean pendingGetTrackInfo = false;
        // A track info dialog that was showing, or a lookup in flight, sets pendingGetTrackInfo,
        // which later forces the manager's maximum age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingGetTrackInfo = showingTrackInfo;
            // These keys must match those written in onSaveInstanceState; the "LastBad7Html"
            // spelling is the same in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                pendingGetTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        // Read only on first creation, so recreating the activity does not auto-play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // Get a playlist
        if (!Audio553832_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio553832_track_types, R.array.Audio553832_track_files);
            if (playlistExpandable) {

                // Show the progress circle
                refreshNeeded = true;

                // This playlist might refresh when it is expanded
                // So expand it if it hasn't been loaded recently
                final long maxAgeMillisecs = (!showingTrackInfo && !pendingGetTrackInfo)
                        ? 86400000L : 0L;

                // Load or expand playlist
                Intent managerIntent = new Intent("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.action.LOAD", null,
                        this, Audio553832_PlaylistManager.class);
                managerIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553832_playlist.json");
                managerIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
                startService(managerIntent);

            } else {
                // The list is built from the four parallel resource arrays with the current
                // shuffle and repeat modes and the class name as its id, then refreshList attaches
                // it to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetPath = "Audio553832/playlist_6";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio553832_track_files,
                        R.array.Audio553832_track_titles, R.array.Audio553832_track_descriptions,
                        R.array.Audio553832_track_types);
                resourceExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                resourceExpander.playbackOrder = getPlaybackOrder();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }

        } else {
            // Show the progress circle
            if (savedInstanceState == null) {
                // In this busy-manager branch a restore keeps the saved expandable and refresh
                // flags; only a fresh start recomputes them here.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio553832_track_types, R.array.Audio553832_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If the playlist manager is expanding the playlist, show the progress circle
            if (Audio553832_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // Set the media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advert setup
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Init rotation tester
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 makes applyTheme take colours from the toolbar theme; onToolbarSwatchReady may apply
        // them again later with a swatch text colour.
        applyTheme(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 3 is the progress shown while track info is fetched and dialog 2 the info itself;
        // other ids go to super.
        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs cancels it and removes the dialog, so the
                        // next showDialog(3) builds a fresh one; with no task running the listener
                        // does nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // Track info dialog
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths clear showingTrackInfo, so a later save does
                                // not bring the dialog back.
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
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set whether the share button is visible
        if (shareVisible) {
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

        // Spin the refresh icon if necessary
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startProgress();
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


    @Override
    public void onDestroy() {
        // Cancels any info lookup and drops the service reference; unbinding itself is done in
        // onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, then asks the manager to expand the playlist
                // again from resources and starts the spinner.
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                final String trackName;
                // While no service is bound or its track is not prepared, the text comes from the
                // list's current item; otherwise it is built from the service's now-playing text
                // plus the URI of a remote item.
                if (audioService == null || !audioService.isPrepared()) {
                    // Get the text for the currently selected track from the playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackName = getNowPlayingText(audioItem);
                    } else {
                        trackName = "";
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    StringBuilder sb = new StringBuilder();
                    // The no_track placeholder counts as no title. Example: text "Tune" on a
                    // remote item gives the listening_to string for "Tune" followed by a space and
                    // the URI.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        sb.append(getString(R.string.listening_to, trackTitle));
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(audioItem.uri);
                    }
                    trackName = sb.toString();
                }
                final String playingText;
                if (trackName.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                } else {
                    playingText = trackName;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);

                break;

            case R.id.shuffle_mode_on:
                // These return false after acting, so the item also reaches
                // super.onOptionsItemSelected.
                setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; without one they go to super
                // unchanged.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saves the list's scroll position, player state and current index each time the screen is
        // left.
        saveListState();
        retaining = false;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu entry matching the mode getPlaybackOrder or getRepeatMode returns; an
        // unexpected order ticks shuffle on and an unexpected repeat mode ticks off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
                int menuId;
                switch (playbackOrder) {
                    case SHUFFLE:
                    default:
                        menuId = R.id.shuffle_mode_on;
                        break;

                    case SEQUENTIAL:
                        menuId = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(menuId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemToCheck = subMenu.findItem(menuId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the info fields on every show, while dialog 3 starts the
        // lookup for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Configure the dialog for display
            if (showingTrackInfo && infoView != null) {

                // Each of the artist, album, year, Shoutcast and description sections shows its
                // heading, divider and text together when the value is non-empty and hides all
                // three otherwise; the title is always shown, with track_has_no_title as its
                // fallback.
                TextView titleText = infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // This must be done in post because ScrollView may not be ready yet
                        ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the last scroll position
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads infoScrollY when the post runs, after the ScrollView
                                    // has laid out its content.
                                    scrollView.scrollTo(0, infoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start the async task to get the track information and show the dialog
            // when ready
            if (pendingItem != null) {
                AudioItem audioItem = pendingItem;
                // A live stream is queried only if its URI differs from lastBadHtml; a stream that
                // already gave nothing is shown at once with empty Shoutcast info.
                if (audioItem.trackType.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        InfoAsyncTask infoAsyncTask = new InfoAsyncTask(new Audio553832TrackLookupCallback(this, audioItem));
                        infoTask = infoAsyncTask;
                        infoAsyncTask.execute(new String[]{audioItem.uri});
                        return;
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        return;

                    }
                } else {
                    pendingItem = audioItem;
                    InfoLoadListener listener = new Audio553832InfoLoadHandler(this, audioItem);
                    // Asset items are opened as a file descriptor and read by AssetInfoTask; other
                    // items are fetched by URI.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        AssetManager assets = getAssets();
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The path is the playlist folder, a slash and the item URI, or the
                            // URI alone when the folder is null or empty. Example: folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            AssetFileDescriptor afd = assets.openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            // If the asset cannot be opened, the lookup state is cleared and a
                            // posted runnable reports the failure after this prepare call returns.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio553832FallbackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed and the failure reported by
                // a post rather than inline, because this runs while the dialog is being prepared
                // for showing.
                if (handler != null) {
                    handler.post(new Audio553832UnableToGetInfoRunnable(this));
                }
            }
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on return only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);

        // Save state members in case this instance is killed
        if (pendingItem != null) {
            // Written only when non-null, so onCreate's getParcelable returns null otherwise.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate restores 0.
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }


    @Override
    public void onStart() {
        // Binds the audio and cache services, registers the three local receivers and refreshes
        // the controls; each step is guarded so it runs once per start and is undone in onStop.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind uses a START action intent with BIND_AUTO_CREATE, which creates the service
            // if needed; bindRequested is set first so no second bind follows before the
            // connection.
            Intent startIntent = new Intent("com.mivorio.dev842139.app996796.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return, so a bind that failed is not unbound in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The actions here must match the strings AudioServiceReceiver compares; the same
            // holds for the two filters below and their receivers.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app996796.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // With no service yet this shows the idle state; onServiceConnected refreshes it again
        // once connected.
        refreshPlayback();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Saves the list only when it is expandable, and skips the save while the manager is
        // itself saving or expanding the playlist.
        if (playlistExpandable && !Audio553832_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // Cancels the cache sync; its loops check isCancelled between items.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Unbinds once a bind was asked for, connected or not, and resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Each receiver is unregistered and nulled, so onStart registers a new one next time.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes the next refreshPlayback and setTrackTitle look the views up again,
        // and a null seekBar stops progressRunnable from rescheduling.
        titleView = null;
        seekBar = null;

        stopProgress();
        // The time stops blinking; onServiceConnected starts it again for a paused track.
        stopBlink();
    }


    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    private boolean hasPhone() {
        // Treats the device as a phone when no TelephonyManager is available; only PHONE_TYPE_NONE
        // counts as no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private boolean isNewBadHtml(String uri) {
        // A null URI is never new, so it never starts a stream lookup.
        return uri != null && !uri.equals(lastBadHtml);
    }


    private boolean isCachedFilePresent(String fileName) {
        // Checks for the file inside the cache service's directory; a null or empty name, or no
        // bound service, gives false. It is called from the CacheSyncTask background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }


    private void stopBlink() {
        // Leaves the time visible; does nothing if the time view has not been looked up yet.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Resolves the active and inactive tints, then applies active to play, pause, previous, next
     * and the three texts, and inactive to shuffle and repeat, which updateShuffleIndicator and
     * updateRepeatIndicator later tint per mode.
     */
    private void applyTheme(int textColorPrimary) {

        // Customize text and icon colors
        if (textColorPrimary == -1) {
            // With -1, activeColor is taken from the toolbar theme's primary text colour, and
            // keeps its prior value when the attribute resolves to no theme.
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            activeColor = textColorPrimary;
        }
        // inactiveColor equals activeColor unless a toolbar theme provides a dimmed version.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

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


    private void refreshPlayback() {
        // Only when the service plays this list is the seek bar enabled and a seek listener
        // installed; otherwise every control resets to the no-track state.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentList()) {
                seekBar.setEnabled(true);
                // An unprepared track shows progress 0 and leaves the times and title unchanged.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when there is no title view,
                    // no text yet, or the no_track placeholder, so a title already set, such as an
                    // error message, is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String format;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        format = "0:00";
                    }
                    setCurrentTime(format);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        format = TimeFormatter.format(duration);
                    } else {
                        format = "0:00";
                    }
                    setTotalTime(format);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Idle
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each refresh. Only user drags act: they seek the
                // service while it still plays this list and always update the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentList()) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing this list: disable and reset the controls, show no_track, stop
                // blinking and redraw the list so no row shows as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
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


    private void setTrackTitle(String title) {
        // Also records the text in statusText for saving; the view is looked up lazily and cached
        // until onStop or playTrack clears it.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }


    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this list and play shows otherwise, so
        // exactly one of the two is visible.
        final boolean showPause = playing && isPlayingCurrentList();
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Accepts only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other
     * value, including the menu type 3, throws IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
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


    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23, so earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }


    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Stores the pending choice and asks the user to confirm; OK opens the system
        // write-settings screen with request code 50, and cancel or any other button clears the
        // choice.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI has to name this app so the system screen opens on its
                        // own toggle.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev842139.app996796"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }


    /**
     * requestCode is the context menu group (1 ringtone, 2 notification, 3 alarm) and also serves
     * as the permission request code. The pending fields keep the choice until
     * onRequestPermissionsResult or a dialog listener clears them.
     */
    private void setSoundWithPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The sound is set only once WRITE_EXTERNAL_STORAGE is granted; otherwise a rationale
        // dialog or the permission request comes first and onRequestPermissionsResult finishes the
        // job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation first and request the permission once the user agrees
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when the user
                                // confirms, so it must still hold 1, 2 or 3 at that point.
                                // onRequestPermissionsResult maps it back to a sound type.
                                ActivityCompat.requestPermissions(Audio553832.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {

                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted
            switch (requestCode) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Alarm is menu type 3 but RingtoneManager.TYPE_ALARM (4), the value
                // getSoundLabel and SetRingtoneService expect.
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared right after the immediate call, since no callback will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    private void showConfirmDialog(final String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // One click listener serves both buttons and switches on which; the cancel listener covers
        // back presses and taps outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    private void setSound(int trackIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream and, for a ringtone only, that the device is a phone; each
        // failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.trackType.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone requires it.
                        if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the RingtoneManager type go to
                            // SetRingtoneService. Its result comes back as a RINGTONE_SET or ERROR
                            // broadcast.
                            intent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }


    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }


    private void playTrack(int currentIndex) {
        // Sets the list's current index, then sends the service this list and a PLAY intent for
        // that index.
        if (playlist != null) {
            playlist.setCurrentIndex(currentIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter rather than the list. Example: before refreshList has
        // attached an adapter, a tap or auto-play sets the index but plays nothing.
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(currentIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeOnLoad(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", currentIndex);
                startService(playIntent);

                // Forces setTrackTitle to look the title view up again.
                titleView = null;

                // When serviceBound is false, as after onStop or a disconnect, the play intent is
                // also used to bind again; refreshPlayback then runs from onServiceConnected
                // instead of here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayback();
                }
            }
        }
    }


    private SharedPreferences getPrefs() {
        // Holds PLAYLIST_MODE and REPEAT_MODE; the scroll and player state written by
        // saveListState go to getPreferences instead.
        return getSharedPreferences("com.mivorio.dev842139.app996796.AudioActivity", MODE_PRIVATE);
    }


    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; readSavedRepeatMode returns OFF when nothing is stored, so
        // the playlist, service and OFF fallbacks apply only when no preferences object is
        // available.
        Playlist.RepeatMode mode = readSavedRepeatMode();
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


    void showTrackInfo(AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Clears the lookup state at once and posts the dialog work to the main thread: the
        // progress dialog is removed, the info fields are filled and dialog 2 is shown.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Dismiss the progress dialog
                    removeDialog(3);

                    // Show results in the info dialog
                    String shoutcastText;
                    // The empty check compares references, so only an instance identical to what
                    // ShoutcastInfo.empty() returns counts as no info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" with song "Tune" gives "Radio", two line
                            // separators, then "Tune".
                            infoTitle = audioItem.title + separator + separator + shoutcastInfo.getSongTitle();
                        } else {
                            infoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online; the listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        infoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    infoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so values from a previously shown track
                    // do not appear.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = audioItem.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A stream that gave no info is not fetched again.
                    if (isNewBadHtml(audioItem.uri) && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }


    private Playlist.PlaybackOrder getPlaybackOrder() {
        // Same precedence as getRepeatMode: the stored preference, which defaults to SEQUENTIAL,
        // then the playlist, the service and finally SEQUENTIAL.
        Playlist.PlaybackOrder order = readSavedPlaybackOrder();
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


    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF and any unexpected mode show the repeat icon in inactiveColor; ALL_TRACKS shows the
        // same icon and ONE_TRACK the repeat-one icon, both ending in activeColor.
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            final int imageResId;
            final int color;
            switch (mode) {
                case OFF:
                default:
                    imageResId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    imageResId = R.drawable.ic_repeat_black_24dp;
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    imageResId = R.drawable.ic_repeat_one_black_24dp;
                    color = activeColor;
                    break;
            }
            imageView.setImageDrawable(getResources().getDrawable(imageResId));
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private void savePlaylistToFile() {
        // Saves under the same file name that LOAD and EXPAND use.
        Intent managerIntent = new Intent("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.action.SAVE", null,
                this, Audio553832_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553832_playlist.json");
        // The playlist reaches the manager through setCurrentPlaylist before the save intent is
        // sent. The intent itself carries only the file name.
        Audio553832_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }


    private void setPlaybackOrder(Playlist.PlaybackOrder order, String message) {
        // SHUFFLE always reshuffles the local list. The service's list is shuffled only when it
        // does not already have the local list's order, or when there is no local list.
        if (playlist != null) {
            playlist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = order;
            if (order == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // After both lists change, the indicator is redrawn and the choice stored under
        // PLAYLIST_MODE.
        updateShuffleIndicator(order);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the mode is stored before the method returns.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuses one Toast, so quick repeated presses replace its text instead of queueing
            // several messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Pushes the mode to the service and the local list, redraws the indicator and stores it
        // under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name, so only name() values may be written under this key; the same holds for
            // PLAYLIST_MODE below.
            mode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            mode = null;
        }
        return mode;
    }


    private Playlist.PlaybackOrder readSavedPlaybackOrder() {
        Playlist.PlaybackOrder mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            mode = Playlist.PlaybackOrder.valueOf(modeName);
        } else {
            mode = null;
        }
        return mode;
    }


    private void updateShuffleIndicator(Playlist.PlaybackOrder order) {
        // SEQUENTIAL and unexpected orders set the shuffle icon and the inactive tint; SHUFFLE
        // keeps the current icon and only switches to the active tint.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            final int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Example: title "Song", album "Live", artist "Band" give "Song (Live, Band)", and artist
     * alone gives "Song (Band)". A remote item adds a space and its URI. Without a title, the URI
     * is used alone. A non-empty result is wrapped in listening_to; a null item gives "".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String now = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    now = title;
                    now += " (";
                    if (hasAlbum) {
                        now += album;
                        if (hasArtist) {
                            now += ", " + artist;
                        }
                        if (hasYear) {
                            now += ", " + year;
                        }
                    } else if (hasArtist) {
                        now += artist;
                        if (hasYear) {
                            now += ", " + year;
                        }
                    } else if (hasYear) {
                        now += year;
                    }
                    now += ")";
                } else {
                    now = title;
                }
                if (audioItem.isRemote()) {
                    if (now.length() > 0) {
                        now += " ";
                    }
                    now += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    now = audioItem.uri;
                }
            }
        }
        return now.length() > 0 ? getString(R.string.listening_to, now) : now;
    }


    private boolean isPlayingCurrentList() {
        // True only when the service is bound, the activity has a list and isSamePlaylist matches
        // it to the service's list; the controls and the service receiver use it to ignore other
        // lists.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    private void startProgress() {
        // Expands the refresh item's action view to show the spinner; before the menu exists the
        // request is remembered in progressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }


    private void stopProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also clears a remembered request, so a later menu creation does not start the spinner.
        progressWhenReady = false;
    }


    // Makes the given playlist the one used by the audio service, keeping the current track
    private void swapPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.dumpDebugInfo();
                // When the service already holds this activity's list instance nothing is
                // remapped. Otherwise a different playlist ends the swap, and for the same
                // playlist the current track's position in the new list is found.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the playing item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // URI. Example: a track at index 3 in the old list and 5 in the new one gives
                    // index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the new list before handing it over.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list, which then simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }


    private void refreshList() {
        // Attaches or updates the adapter, restores the scroll, starts a cache sync, then runs any
        // pending auto-play once the service is bound.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio553832);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();
        startCacheSync();

        if (playlist != null && audioService != null) {
            boolean startNewTrack;
            boolean sameList;
            if (autoPlayTrack >= 0) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track auto-plays only while the service is stopped, or paused on a
                // different list.
                startNewTrack = audioService.isStopped()
                        || (audioService.isPaused() && !sameList);
                if (startNewTrack) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when nothing played. autoStartPending is cleared
                // after either branch.
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                startNewTrack = audioService.isStopped()
                        || (audioService.isPaused() && !sameList);
                if (startNewTrack) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }
    }


    // Syncs the cache states of the list once both the cache service and the playlist are there
    private void startCacheSync() {
        if (syncTask == null && cacheService != null && playlist != null) {
            syncTask = new CacheSyncTask();
            // The activity reference must be set before execute, because doInBackground reads it.
            syncTask.activity = this;
            syncTask.execute();
        }
    }


    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, with -1 (none visible) stored as 0, plus the
            // list's player state and current index in the activity's own preferences.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }


    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the stored first row, or row 0 when none was stored.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }


    private void startPlaylistExpand() {
        // Hands the manager a fresh base playlist through setCurrentPlaylist, with the current
        // modes and the class name as id, and sends EXPAND with the resource array ids, file name
        // and a request to save afterwards; the receiver takes the result from a PLAYLIST_EXPANDED
        // broadcast.
        Intent managerIntent = new Intent("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553832_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetPath = "Audio553832/playlist_6";
        expander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        Audio553832_PlaylistManager.setCurrentPlaylist(expander.build());
        managerIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553832_track_files);
        managerIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553832_track_titles);
        managerIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553832_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553832_track_types);
        managerIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553832_playlist.json");
        managerIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        // Show the progress wheel
        startProgress();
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


    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded or expanded lists replace the activity's list, a failed load starts an
            // expand, and an expanding error stops the spinner; a saved notice is ignored.
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Was playing the same playlist?
                final Playlist currentPlaylist = playlist;
                boolean playingThis;
                // The service counts as playing this list when it has no list or the same one; it
                // is then given the new instance after the swap.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    playingThis = true;
                } else {
                    playingThis = false;
                }

                // Modes are read before the swap and stamped onto the loaded list, so the stored
                // shuffle and repeat choices override whatever the file held.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                // Use the updated playlist
                final Playlist loadedPlaylist = Audio553832_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.playbackOrder = playbackOrder;
                    swapPlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager.
                    savePlaylistToFile();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    refreshPlayback();

                    // As in onServiceConnected, a paused track of this list restarts the time
                    // blink.
                    if (audioService != null && isPlayingCurrentList()) {
                        // We are paused now
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The saved playlist file was not loadable so start expanding the playlist
                startPlaylistExpand();

            } else if ("com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Was playing the same playlist?
                boolean playingThis;
                final Playlist currentPlaylist = playlist;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(currentPlaylist))) {
                    playingThis = true;
                } else {
                    playingThis = false;
                }

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                final Playlist loadedPlaylist = Audio553832_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.playbackOrder = playbackOrder;
                    swapPlaylists(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopProgress();
            } else if (!"com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app996796.Audio553832.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, since valueOf throws otherwise;
                // only ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Recomputes each track's cache state on a background thread and reports whether anything
     * changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio553832 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean dataChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Storage and download policy are read once for the whole pass.
                boolean cacheAllowed = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean currentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item makes match false for
                    // every track.
                    AudioItem current = currentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean match = audioItem.isSameTrack(current);
                            // Untracked URIs skip the cache checks; only the current-track step
                            // below can still apply to them.
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged item keeps its flag only while caching is allowed and
                                // its file exists. A downloaded, unflagged item is flagged under
                                // the same condition and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setFlagged(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued entries restart their download while downloads are
                                // allowed and the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheItemState.PLAYING
                                        || state == CacheItem.CacheItemState.STREAMING)
                                        && (!currentList || !match)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if (currentList && match) {
                                CacheItem.CacheItemState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheItemState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheItemState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused: continue skips the status
                                        // write for this track.
                                        continue;
                                    }
                                    newState = CacheItem.CacheItemState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no download is
                    // restarted and no playback state changes.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlagged(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean is boxed into the Object result and unboxed again in onPostExecute.
            return dataChanged;
        }


        @Override
        protected void onCancelled() {

        }


        @Override
        protected void onPostExecute(Object dataChanged) {
            // Redraws only for an uncancelled pass that changed something.
            if (!isCancelled() && ((Boolean) dataChanged).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


    }


    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is not playing this activity's list.
            if (!isPlayingCurrentList()) {
                return;
            }
            if ("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState; valueOf throws for a missing or
                // unknown value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing already shows the pause button and the new title, with the seek
                    // bar and time reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayback();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused swaps to the play button and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A stopped track blanks the title but leaves the no_track placeholder as
                        // it is.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app996796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.NOW_PLAYING_TEXT");
                String now;
                // An empty text shows no_track; a text that arrives while the service is stopped
                // and a real title is shown is replaced by a blank.
                if (message == null || message.length() == 0) {
                    now = getString(R.string.no_track);
                } else {
                    now = message;
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        now = "";
                    }
                }
                setTrackTitle(now);

            } else if ("com.mivorio.dev842139.app996796.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev842139.app996796.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title until the next update.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

}
