/*
 * Drives a music screen: it lists a playlist, controls a bound AudioService through buttons, seek
 * bar and context menu, and keeps AudioCacheService entries in step with the list. The playlist
 * comes from Audio553810_PlaylistManager as LOADED or EXPANDED local broadcasts, or is built in
 * onCreate when not expandable. Because the playlist and the service arrive in either order,
 * merging and auto-play run wherever both first exist. onStart binds both services and registers
 * three receivers, and onStop undoes all of it. Ringtone and track-info requests carry pending
 * state across dialogs, permission results and recreation.
 */
package com.mivorio.dev842139.app996796;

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
 * The activity is the click listener for every transport and mode button wired in onCreate, and
 * the adapter's row-click and context-menu listener, so all user input funnels through onClick,
 * onItemClick and the context-menu methods.
 */
public class Audio553810 extends MivorioActivity
    implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed-dialog ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * switch on them, so each value must stay distinct from any id the superclass handles.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG = 3;

    /**
     * Set in onCreate from Playlist.isExpandable, saved in the instance state, and checked by
     * onStop before saving the playlist and by onRestart before refreshing ads.
     */
    private boolean expandable;
    /**
     * A request to start track 0 once both the playlist and the service exist. refreshList and
     * onServiceConnected each consume it, whichever sees both present first.
     */
    private boolean autoStartPending;

    /**
     * The menu's refresh action, held only while refreshNeeded is true. It is null before
     * onCreateOptionsMenu runs and whenever the action was removed, which is why showRefresh
     * queues its request.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made while refreshItem was still null. onCreateOptionsMenu replays it, and
     * it is saved and restored across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh action stays in the options menu. onCreate sets it for expandable
     * playlists, and after a recreation the saved value is used.
     */
    private boolean refreshNeeded;

    private static boolean enabled = true;
    /**
     * True from the moment showTrackInfo prepares the info dialog until it is dismissed or
     * cancelled. It is saved in the instance state and gates filling the info view in
     * onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Replaced when the manager delivers a loaded or expanded playlist, and by the service's own
     * instance when onServiceConnected finds both on the same playlist, so code must not keep an
     * older reference.
     */
    private Playlist playlist;

    /**
     * Each receiver is created and registered in onStart and set back to null in onStop. The null
     * check in onStart is what stops a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. While it is null, cache sync does not start and the download and
     * delete menu actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private CacheCallbacks cacheBinding;
    /**
     * onStart stores bindService's return value here, so a bind that could not be made is tried
     * again on the next start.
     */
    private boolean cacheBound;

    /**
     * The view fields below are looked up lazily by the setters that use them. onStop clears
     * seekBar and titleView so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is
     * compared with the no_track string to decide whether a stop blanks the title, and it is saved
     * across recreation.
     */
    private String statusText;
    /**
     * Created once by showToast and then reused for every message.
     */
    private Toast toast = null;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553810_activity_title);
    }

    /**
     * Before the options menu exists there is no action view to expand. The request is kept in
     * refreshPending and replayed by onCreateOptionsMenu.
     */
    private void showRefresh() {
        refreshPending = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            refreshPending = true;
        }
    }

    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Starts the manager's expansion of the asset playlist and shows the refresh spinner.
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, hides it again.
     */
    private void startExpand() {
        Intent mgrIntent = new Intent("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio553810_PlaylistManager.class);
        // The expander gets the same asset path, playlist id and mode sources as the fixed
        // playlist built in onCreate, so an expanded playlist and a fixed one carry the same id,
        // getClass().getName().
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.assetPath = "Audio553810/playlist_0";
        playlistExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        // Modes are read now, preferences first, so the expanded playlist starts with them. The
        // PLAYLIST_EXPANDED branch of the receiver applies the same modes again after it swaps in
        // the result.
        playlistExpander.playbackOrder = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        // The expander is placed in the manager before the EXPAND intent is sent.
        Audio553810_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The four array resources list track files, titles, descriptions and types in parallel.
        // onCreate passes the same arrays to isExpandable and addTracks, so all of them must stay
        // index-aligned.
        mgrIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio553810_track_files);
        mgrIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio553810_track_titles);
        mgrIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio553810_track_descriptions);
        mgrIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio553810_track_types);
        // The same file name is used by LOAD in onCreate, by savePlaylist and by the load intent
        // of the download-and-play action, so the expanded playlist is written where later loads
        // read it.
        mgrIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553810_playlist.json");
        mgrIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(mgrIntent);
        // The spinner is shown after the service is started. If the options menu does not exist
        // yet, the request waits in refreshPending.
        showRefresh();
    }

    /**
     * Shared by every instance. isParentReachable asks it whether the "material" theme is
     * supported, and the answer decides whether the parent can be reached.
     */
    static private MivorioActivity.ThemeSupportChecker themeChecker = new MivorioActivity.ThemeSupportChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isParentReachable() {
        return themeChecker.isSupported(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The last swatch color applied to the controls container. It stays 0 until a swatch other
     * than -1 arrives.
     */
    private int toolbarColor;

    /**
     * The swatch arrives after onCreate, so the colors set by applyThemeColors(-1) there are
     * replaced here. applyThemeColors runs even when windowColor is -1, so the text and icon
     * colors are always reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        // -1 means no swatch color, and the controls keep their background.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            // The container is null if the controls stub failed to inflate in onCreate. In that
            // case only the icon and text colors change.
            LinearLayout container = findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Set in onCreate and then used without null checks by playTrack, updateProgressUi,
     * onServiceConnected and the receivers, which all call getAdapter on it directly.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 marks it as not yet resolved. onCreate fills it from the theme's colorAccent, and it is
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * ARGB defaults until applyThemeColors runs: white at alpha 0xdf, which is 223 of 255, about
     * 87%.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * playerBound follows the connection callbacks. bindPending is set whenever a bind is issued
     * and cleared only in onStop, which unbinds if either flag is set.
     */
    private boolean playerBound = false;
    private boolean bindPending = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, not on disconnect. Every
     * use checks it for null first, because it is null until the first connection.
     */
    private AudioService audioService;

    /**
     * Feature switches that onItemContextMenu checks before adding entries, and
     * onContextItemSelected checks again before acting on one.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained first thing in onCreate. The receivers registered in onStart and removed in onStop
     * all use it.
     */
    private LocalBroadcastManager localBroadcast;

    /**
     * The visibility the next blinker run applies. Starting false means the first run hides the
     * time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the main thread, so every runnable posted to it, including
     * the dialog work in showTrackInfo, runs on the main looper.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible while playback is
     * paused. stopBlink forces it back to visible.
     */
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1,000 ms only while playing, so pausing or stopping ends the chain.
     * A position of -1 shows "0:00", and ProgressBar clamps the -1 progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * At most one sync per start: startCacheSync creates a task only while this is null, and a
     * finished task stays here until onStop cancels it and clears the field.
     */
    private CacheSyncTask syncTask;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // The tapped row is played by index, which also moves the playlist's current index and
        // hands the playlist to the service.
        playTrack(position);
        analyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The adapter is created once and only has its playlist swapped afterwards, so the list keeps
     * its adapter across reloads. The saved scroll position is applied again each time.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            // The activity is passed as both the item-click and context-menu listener, and the row
            // layout is specific to this screen.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553810));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored after the adapter holds the new playlist, so the saved
        // index is applied to the current rows.
        restoreListIndex();
        // A reload may be the first moment both the playlist and the cache service exist, so the
        // sync is tried here as well as in cacheConnection.
        startCacheSync();
        if (playlist != null && audioService != null) {
            // autoPlayTrack is consumed once, reset to -1 whether or not the service state allowed
            // it to play.
            if (autoPlayTrack >= 0) {
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !onPlaylist). A stopped service always starts the track. A paused one starts it
                // only when it is paused on some other playlist, so a pause on this playlist is
                // never overridden.
                if (audioService.isStopped() || audioService.isPaused() && !onPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-start this returns before clearing anything, so
                // autoStartPending changes only when both playlist and service are present.
                if (!autoStartPending) {
                    return;
                }
                boolean onPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same precedence as the auto-play branch above: stopped always starts track 0,
                // and paused starts it only when the pause is on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !onPlaylist) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    /**
     * The stored preference wins, then the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatModePref();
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
     * Same order of precedence as getRepeatMode: stored preference, then the activity playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = loadShuffleModePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Because a default name is supplied, this yields null only when getPrefs() returns
            // null. An unrecognised stored name makes valueOf throw.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.PlaybackOrder loadShuffleModePref() {
        Playlist.PlaybackOrder mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Same rule as the repeat mode, under the key PLAYLIST_MODE, which setShuffleMode
            // writes.
            mode = Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // The repeat and shuffle modes live in this named file, while the list index and player
        // state go to getPreferences(). These are two separate files.
        return getSharedPreferences("com.mivorio.dev842139.app996796.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Uses the activity's own preferences file, the same one saveListIndex writes.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A missing value gives 0, so a first visit starts at the top row.
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Nothing is saved before the layout manager exists. A list with no fully visible row saves
     * index 0, since NO_POSITION is -1.
     */
    private void saveListIndex() {
        int index = 0;
        if (layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current index are written with the scroll index,
                        // while restoreListIndex reads back only listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Bound with BIND_AUTO_CREATE from onStart and playTrack. onServiceConnected is the first
     * point where the service is usable, so it syncs the controls, hands over or adopts the
     * playlist, and serves any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still be null after this, and every use below checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // Set before updateProgressUi and playTrack run below, so playTrack takes the
            // already-bound branch and redraws the controls instead of binding a second time.
            playerBound = true;
            // Draws the controls from the service before any handover. If the service is on
            // another playlist, they reset to 0:00 and no_track until a later update.
            updateProgressUi();
            if (audioService != null && isServiceOnCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the activity's playlist. When
                // both hold the same playlist, the activity adopts the service's instance, so the
                // list shows the service's live current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // A handover here resets resumePosition to 0 and turns resume-on-load off, so
                    // the service does not carry a saved position into the activity's playlist.
                    audioService.resumePosition = 0;
                    audioService.setResumeOnLoad(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);
                        // The adapter is switched to the service's instance too, so the rows, the
                        // activity and the service all read one playlist object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play is handled here as well as in refreshList, because either the playlist
                // or the service may arrive last. Whichever runs with both present consumes the
                // request.
                if (autoPlayTrack >= 0) {
                    // Unlike refreshList, this path plays the requested track without checking
                    // whether the service is stopped or paused on some other playlist.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else {
                    if (autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
            }
            // The icons are updated after binding because getShuffleMode and getRepeatMode can
            // fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value after a disconnect. Only playerBound changes.
            playerBound = false;
        }
    };

    /**
     * Bound from onStart, which already stored bindService's result in cacheBound; the flag is set
     * again when the connection completes.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The current cache file is set before the per-activity file is merged in and deleted.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553810_cache.dat");
            // Starts the sync if the playlist is already loaded. Otherwise refreshList starts it
            // once the playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag and cacheBinding are cleared. cacheService keeps its value.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Starts the cache sync once both the cache service and the playlist are there.
    private void startCacheSync() {
        if (syncTask == null && cacheService != null && playlist != null) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }

    /**
     * False whenever either side is missing.
     */
    private boolean isServiceOnCurrentPlaylist() {
        boolean isCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // isSamePlaylist is also called when the service has no playlist, and then receives
            // null.
            if (playlist.isSamePlaylist(servicePlaylist)) {
                isCurrent = true;
            }
        }
        return isCurrent;
    }

    /**
     * Before API 23 (M) there is no runtime grant for system settings, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE rules out
     * the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows a rationale before sending the user to the system write-settings screen. Declining or
     * cancelling clears the pending request so onActivityResult does nothing.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Stored before the dialog so onActivityResult can resume this request when the settings
        // screen returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int buttonId) {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this app's own package so the settings screen
                                // opens on its entry.
                                i.setData(Uri.parse("package:com.mivorio.dev842139.app996796"));
                                // Request code 50 is what onActivityResult checks to recognise the
                                // return from this screen.
                                startActivityForResult(i, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Only MEDIA_MOUNTED counts. A read-only mount is treated as no storage.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED).equals(state);
    }

    /**
     * Request codes 1, 2 and 3 mean ringtone, notification and alarm sound. The pending code and
     * index are stored first so a permission result or rationale dialog can resume the same
     * request. They are reset to -1 on every path that finishes it.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // With storage permission already granted, the chosen sound is set at once and the pending
        // request is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int buttonId) {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode holds the same value as requestCode
                                        // here, since both were set on entry. Keeping them in step
                                        // matters because onRequestPermissionsResult switches on
                                        // the code that comes back.
                                        ActivityCompat.requestPermissions(Audio553810.this,
                                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears directly, and its answer arrives
                // in onRequestPermissionsResult with this same code, which selects the ringtone
                // type there.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        } else {
            // A code other than 1, 2 or 3 sets nothing here, but the pending values are still
            // cleared below.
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
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by button id. Cancelling the
     * dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks run in order: external storage, playlist, valid index, live stream, then telephony
     * for the ringtone type. Only when all pass is the item handed to SetRingtoneService. Each
     * failure shows a long toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null, which gets the same toast as an item the
                // playlist could not return.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type travel as extras.
                        // SetRingtoneReceiver is registered for the RINGTONE_SET and ERROR actions
                        // of the same service.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getRingtoneLabel throws for any type other than ringtone, notification or alarm, so
            // only those three may reach this method.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered on the local broadcast manager in onStart for the ringtone service's RINGTONE_SET
     * and ERROR actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app996796.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Adopts the service's current track position for a newly loaded playlist and hands the playlist to the service.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field first, so the instance check below
        // compares the service's playlist with newPlaylist itself.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.dumpDebugInfo();
                // When the service's playlist matches the activity's current one, no index
                // remapping happens and only the playback state is copied. Otherwise the new
                // playlist must be the same playlist as the service's, or the method returns
                // without handing it over at all.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only while it still points at
                    // the item the service is actually playing. Otherwise the item is searched for
                    // in the new playlist, first as an item and then by file name. No current item
                    // gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Matching by item comes before matching by file. For example, if the
                            // service's current item sits at index 4 of the new playlist, 4 is
                            // used; if only its file matches at index 2, 2 is used.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new playlist (-1) leaves its current index as it
                    // was rather than moving it.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied even when no index was remapped, so the
                // list rows show the right play/pause state for the new instance.
                newPlaylist.playerState = audioService.getState();
            }
            // The handover happens whether or not the service had a playlist; only the early
            // return above stops it.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * LOADED and EXPANDED install the manager's current playlist, NOT_LOADED starts an expansion,
     * SAVED needs no action, and ERROR may hide the spinner. Each branch runs on the main thread
     * between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it reflects the old
                // playlist. It is true when the service has no playlist yet or is on the same one.
                // It is false whenever the service is unbound, which keeps the audioService calls
                // below from running on null.
                boolean onPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the field changes. When no preference file exists, the old
                // playlist's modes carry over to the new one.
                Playlist.RepeatMode repeatPref = getRepeatMode();
                Playlist.PlaybackOrder shufflePref = getShuffleMode();
                // The new playlist is fetched from the manager by a static call, not from the
                // intent. A null result leaves the current playlist and the controls unchanged.
                Playlist newPlaylist = Audio553810_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatPref;
                    playlist.playbackOrder = shufflePref;
                    // Merging runs before refreshList, so the list and any auto-play see the
                    // remapped index and the copied playback state.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the LOADED branch saves here. The expansion was requested with
                    // SAVE_AFTER_EXPANDING instead.
                    savePlaylist();
                    if (onPlaylist) {
                        // This may repeat the handover that mergeServicePlaylist just made.
                        // onPlaylist is true when the service had no playlist or was on the old
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateProgressUi();
                    if (audioService != null && isServiceOnCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing saved playlist turns into an expansion, which ends in
                // PLAYLIST_EXPANDED or in an ERROR carrying ERROR_EXPANDING.
                startExpand();
            } else if ("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Captured before the playlist field is replaced, for the same reason as the
                // PLAYLIST_LOADED branch: the later setPlaylist call depends on the service having
                // been on the old playlist.
                boolean onPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatPref = getRepeatMode();
                Playlist.PlaybackOrder shufflePref = getShuffleMode();
                Playlist newPlaylist = Audio553810_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatPref;
                    playlist.playbackOrder = shufflePref;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (onPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the spinner started by
                // startExpand does not outlive the result.
                hideRefresh();
            } else if (!"com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING acts, by hiding the refresh spinner that startExpand showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Only acts when the time view exists, and always leaves it visible.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the controls in step with the service's local broadcasts: STATE_CHANGED drives the
     * buttons, blinking, progress and rows, POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check to see if we can ignore this broadcast because it doesn't
            // apply to our current playlist.
            if (!isServiceOnCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or is not a PlaybackState constant name,
                // so the sender must always include a valid state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, takes the title from the service and
                    // resets the bar and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the blinking time label, leaving the
                    // position where it was.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // updateProgressUi restarts the one-second progress chain, since
                        // progressUpdater stops rescheduling once playback is no longer playing.
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        // The seek bar is looked up again if onStop cleared it.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // After a stop the title is blanked, unless it already reads the "no
                        // track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // recycler is set in onCreate, before this receiver can be registered in onStart.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app996796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the "no track" string. While the service is
                // stopped, any real text is blanked unless the title already shows "no track",
                // matching the STATE_CHANGED Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev842139.app996796.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app996796.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.ERROR_MESSAGE");
                // Only a non-null message replaces the title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The time and title setters cache their view on first use and do nothing when the layout
     * lacks that view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text can be saved in
        // onSaveInstanceState and restored in onCreate.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The playlist index is moved first, and the item is then read from the adapter at the same
     * index. With no service yet, only that index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        // A null item, for example from an out-of-range index, ends here after the playlist index
        // has already moved.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setResumeOnLoad(false);
                // The intent uses the running service's own class and play action, with the track
                // index as its only extra.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached view forces setTrackTitle to look the title up again, and
                // makes updateProgressUi refresh it from the service.
                titleView = null;
                if (!playerBound) {
                    // bindPending stops onStart from issuing a second bind while this one is in
                    // flight.
                    bindPending = true;
                    // The play intent also serves as the bind intent, and onServiceConnected then
                    // draws the controls.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgressUi();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again on every call, because onStop clears it. An unbound service,
     * or one on another playlist, resets and disables every control.
     */
    private void updateProgressUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Rows are redrawn so they match the reset controls.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // A service that is not prepared gets an enabled bar at position 0, with the
                // maximum and the time labels left as they were.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is applied only when the title is unset or still reads
                    // no_track, so a blank or error title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int length = audioService.getDuration();
                    text = "0:00";
                    // A duration of -1 shows "0:00" as the total time.
                    if (length != -1) {
                        text = TimeFormatter.format(length);
                    }
                    setTotalTime(text);
                    // Starts the one-second progress chain. progressUpdater keeps it going only
                    // while the service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call, so repeated updates do
                // not stack listeners.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service is on this playlist. The
                        // time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServiceOnCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Play and pause visibility follow the service after the listener is attached, so
                // a resumed screen shows the right button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * A textColor of -1 means none was supplied, and a contrast color is derived from the toolbar
     * theme. Inactive icons are dimmed against the theme background, and without a theme they
     * match the active color.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // When the theme has no toolbar theme (id 0), textColor stays -1 and activeColor keeps
            // its previous value, which on first use is the 0xdfffffff default.
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are tinted inactive here. updateShuffleIcon and updateRepeatIcon
        // retint them from the current modes.
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Applies the mode to the service, the activity playlist, the icon and the REPEAT_MODE
     * preference. getRepeatMode reads that preference first, so from then on it decides every
     * later read. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so an immediate getRepeatMode sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF is tinted inactive. ONE_TRACK is active with its own icon. The ALL_TRACKS filter is
     * replaced by the activeColor filter after the switch, so it shows the plain repeat icon in
     * the active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color = activeColor;
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A single Toast is reused, so quick taps replace its text instead of queueing several
     * messages.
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
     * SHUFFLE keeps whatever drawable is already set and only switches the tint to active. The
     * view must be an ImageButton, as onCreate also assumes.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            int color = activeColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
     * reshuffled only when it does not already share that shuffle, so one shared order is not
     * shuffled twice.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String message) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
            if (mode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadShuffleModePref reads.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Playing counts only when the service is on this playlist, and exactly one of play and pause
     * is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThis = playing;
        if (playingThis) {
            playingThis = isServiceOnCurrentPlaylist();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String analyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. Permission
        // is checked again on return. A pending request then resumes and may still ask for storage
        // permission, and a refusal drops it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Chosen by view id: play, pause and stop are sent to the service as start intents, and prev
     * and next use the service only while it is on this playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service first, even when the service
                    // was on another one, so a tap switches the service to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // The current playlist index is played, and with no playlist this is track
                        // 0.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 is the same value onStart and the download-and-play action
                    // send.
                    intent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.prev) {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // With the service elsewhere, prev and next only move this playlist's cursor
                    // and redraw the rows. No playback starts.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServiceOnCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent whether or not the service is on this playlist.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, while repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS, then back to OFF.
                Playlist.PlaybackOrder mode = getShuffleMode();
                if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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

    /**
     * Key for the parcelled AudioItem whose info fetch was pending. It is restored into
     * pendingItem.
     */
    private static final String extra_pendingInfoItem = "GettingTrackInfo";
    /**
     * Key for lastBadHtml, the stream whose info came back empty.
     */
    private static final String extra_lastBadHtml = "LastBad7Html";
    private static final String extra_showingTrackInfo = "ShowingTrackInfo";
    private static final String extra_expandable = "PlaylistIsExpandable";
    /**
     * This key stores refreshPending, and the one below stores refreshNeeded. The key names do not
     * follow the field names, so keep the pairs in onSaveInstanceState and onCreate matched by
     * constant, not by name.
     */
    private static final String extra_startProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String extra_needProgressAction = "NeedRefreshAction";
    private static final String extra_trackInfoTitle = "TrackInfoTitle";
    /**
     * These strings are keys in the saved instance state. onSaveInstanceState and onCreate must
     * use the same constants, or the restored values come back null, false or 0.
     */
    private static final String extra_trackInfoAlbum = "TrackInfoAlbum";
    private static final String extra_trackInfoArtist = "TrackInfoArtist";
    private static final String extra_trackInfoYear = "TrackInfoYear";
    private static final String extra_trackInfoShoutcast = "TrackInfoShoutcast";
    private static final String extra_trackInfoDescription = "TrackInfoDescription";
    private static final String extra_trackInfoScrollY = "TrackInfoScrollY";
    private static final String extra_statusText = "StatusText";

    /**
     * Set by the context menu before PROGRESS_DIALOG is shown, read by onPrepareDialog to start a
     * fetch, and cleared when a result arrives, the dialog is cancelled, the asset cannot be
     * opened or the activity is destroyed.
     */
    AudioItem pendingItem;

    /**
     * The running info task. The progress dialog's cancel and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    Cancelable infoTask;
    /**
     * File of the last live stream that returned no info. onPrepareDialog skips the network fetch
     * for it and shows an empty info dialog.
     */
    volatile String lastBadHtml;
    /**
     * -1 means no ringtone request is pending. Otherwise it holds 1, 2 or 3, as in
     * setRingtoneWithPermission, together with its track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The track from the AutoPlayTrack extra, or -1. It is consumed once by refreshList or
     * onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;

    /**
     * A null file counts as not different, so a live item without a file goes straight to the
     * empty-info path.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Called from a fetch task's listener. All dialog work is posted to the handler, which was
     * created with the activity and so runs on its looper. The task and pending item are cleared
     * first, so a later save does not record a fetch that has already finished.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo = "";
                    // Removed rather than dismissed, so the managed progress dialog is not shown
                    // again after a recreation.
                    removeDialog(PROGRESS_DIALOG);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance,
                    // or null, counts as having no metadata.
                    if (trackInfo == null || trackInfo == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. For example,
                        // title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        infoTitle = trackInfo.getSongTitle().length() > 0 ? (item.title + newLine + newLine + trackInfo.getSongTitle()) : (item.title);
                        // Any non-zero serverStatus is shown as online and zero as offline.
                        shoutcastInfo += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastInfo += newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // A stream without info keeps this empty, which hides its section in
                    // onPrepareDialog.
                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year are always cleared here, so their sections in the
                    // info dialog are hidden for every item shown through this path.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    // The description comes from the item itself, not from the fetched info.
                    infoDescription = item.description;
                    // A fresh result starts at the top. onSaveInstanceState records a new offset
                    // only while the dialog shows.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the view from the fields set
                    // above.
                    showDialog(TRACK_INFO_DIALOG);
                    // A stream that gave no info is not fetched again.
                    if (differsFromLastBad(item.uri) && (trackInfo == null || trackInfo == ShoutcastInfo.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * For PROGRESS_DIALOG, cancelling stops the running fetch and drops the pending item. For
     * TRACK_INFO_DIALOG, the view is inflated here, filled in onPrepareDialog, and both closing
     * paths clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // This acts only while a task is running, so a cancel after the result has
                        // arrived leaves the state alone.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in infoView for onPrepareDialog and
                // onSaveInstanceState. A new dialog replaces it.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private View infoView;
    /**
     * The info dialog's contents are held in fields, so onSaveInstanceState can store them and
     * onPrepareDialog can refill a recreated dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    int infoScrollY;

    /**
     * Showing PROGRESS_DIALOG is what starts the fetch, because the task is launched here and not
     * at the call site. Managed dialogs are shown again after the activity is recreated, and
     * pendingItem is restored in onCreate, so an interrupted fetch starts over by itself.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The info view is filled in only while showingTrackInfo is set. Otherwise control
                // falls to the break and the dialog keeps whatever it held before.
                if (showingTrackInfo && infoView != null) {
                    TextView titleText = infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }
                    // The five sections share one pattern: the heading, divider line and text are
                    // shown with the text when it is non-empty, and all three are hidden
                    // otherwise.
                    View trackHeading = infoView.findViewById(R.id.artist_heading);
                    View trackLine = infoView.findViewById(R.id.artist_line);
                    TextView textView = infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && (infoArtist.length() > 0)) {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.GONE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackHeading = infoView.findViewById(R.id.album_heading);
                    trackLine = infoView.findViewById(R.id.album_line);
                    textView = infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && (infoAlbum.length() > 0)) {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.GONE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackHeading = infoView.findViewById(R.id.year_heading);
                    trackLine = infoView.findViewById(R.id.year_line);
                    textView = infoView.findViewById(R.id.year_text);
                    if (infoYear != null && (infoYear.length() > 0)) {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.GONE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackHeading = infoView.findViewById(R.id.shoutcast_heading);
                    trackLine = infoView.findViewById(R.id.shoutcast_line);
                    textView = infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && (infoShoutcast.length() > 0)) {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.GONE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    trackHeading = infoView.findViewById(R.id.description_heading);
                    trackLine = infoView.findViewById(R.id.description_line);
                    textView = infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && (infoDescription.length() > 0)) {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = infoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the scroll runs after the dialog has been laid
                                        // out. Scrolling before layout would be clamped to a
                                        // height of zero.
                                        scrollview.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackHeading != null) {
                            trackHeading.setVisibility(View.GONE);
                        }
                        if (trackLine != null) {
                            trackLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            case PROGRESS_DIALOG:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // For a live item, a file equal to lastBadHtml skips the network fetch and
                    // goes straight to an empty info dialog.
                    if (item.trackType.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            // pendingItem stays set until the result arrives, so a recreation in
                            // between restarts the fetch.
                            pendingItem = item;
                            // The callback gets the activity and the item, and the task gets the
                            // item's file as its single argument.
                            InfoAsyncTask task = new InfoAsyncTask(new Audio553810TrackLookupCallback(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Skips the network and shows the dialog with no stream metadata.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Items that are not live streams share one listener for the asset path
                        // and the remote path.
                        InfoLoadListener listener = new Audio553810InfoLoadHandler(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String filepath = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                // The asset folder, when set, is prefixed to the file. For
                                // example, folder "music" and file "a.mp3" open "music/a.mp3". A
                                // null or empty folder opens the file name as given.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filepath = assetFolder + "/" + filepath;
                                }
                                // openFd throws IOException for a missing asset or one stored
                                // compressed, and the catch below then takes the fallback.
                                AssetFileDescriptor afd = getAssets().openFd(filepath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The task never ran, so it and the pending item are cleared
                                // before the fallback is posted to run after this dialog pass.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio553810FallbackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset is handed to
                            // MetadataFetchTask, with its file as the argument.
                            MetadataFetchTask remoteInfoTask = new MetadataFetchTask(listener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Reached when the dialog is prepared with no pending item, such as after a
                    // restore where none was saved. The empty spinner is removed on the next loop
                    // pass, and the failure is reported.
                    if (handler != null) {
                        handler.post(new Audio553810UnableToGetInfoRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The pending code and index are cleared after every result, including unknown codes, so a
     * stale track index can never be reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingTrackIndex still holds the index stored when the request was made. It
                    // is cleared only after the switch.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Throws IllegalArgumentException for any other type, and the toasts above call it with
     * whatever type they were given.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * Adds only groups 1 to 4 and 6. The track-info entry appears only when the item could be
     * fetched, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Every entry uses the row position as its item id, and onContextItemSelected
                // reads the track back from getItemId while the group id picks the action.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Cache and transport entries (groups 11-19), offered under the checks their handlers make
            if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel is offered whenever the cache service is bound, whether or not a download is
            // running.
            if (cacheService != null && item != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop appear only for the row at the current index while the service holds
            // this playlist, the same check their handlers make.
            boolean currentInService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (currentInService) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind needs the service plus either that same current row or a bound cache service,
            // matching the two branches of its handler.
            if (audioService != null && (currentInService || cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (item != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry the track position and group ids carry the action. Group ids 1 to 3
        // double as the ringtone request codes used in setRingtoneWithPermission and
        // onRequestPermissionsResult.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Each ringtone entry checks its switch again, then goes either straight to the
                // permission path or first through the write-settings screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // For example, an item titled Song by Band shares the listening_to text built
                    // from "Song (Band)". An item with neither title nor file shares the app name
                    // instead.
                    String title = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            } else {
                                title = nowPlaying;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (title != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // The item is handed over through pendingItem, and showing PROGRESS_DIALOG
                        // makes onPrepareDialog start the fetch.
                        this.pendingItem = trackItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem toPlay = playlist.getItem(trackIndex);
                    if (toPlay != null && toPlay.isCacheable() && !toPlay.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. The platform hands back an
                        // existing PendingIntent when the request code and intent match, and with
                        // flags 0 that one would keep its old extras, such as a previous track
                        // index.
                        int pendingId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = toPlay.title;
                        // This play intent names AudioService and its PLAY action directly, unlike
                        // the other play requests that ask the bound service, so it is built
                        // without needing a bound service.
                        Intent targetIntent = new Intent("com.mivorio.dev842139.app996796.audio.action.PLAY", null, this, AudioService.class);
                        targetIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", trackIndex);
                        targetIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            targetIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        targetIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_MANAGER_PREFIX", Audio553810_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            targetIntent.putExtra("com.mivorio.dev842139.app996796.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio553810_PlaylistManager.createLoadIntent(this, "Audio553810_playlist.json");
                        // The play intent carries its own playlist-load intent, so the track can
                        // be played after download even when this activity and its playlist are
                        // gone.
                        targetIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent playLaterIntent = PendingIntent.getService(this, pendingId, targetIntent, 0);
                        if (playLaterIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent, with autoplay on and the play-later
                            // intent attached.
                            if (cacheService != null) {
                                cacheService.download(toPlay.uri, false, true, playLaterIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", toPlay.uri);
                                cacheIntent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY_INTENT", playLaterIntent);
                                startService(cacheIntent);
                            }
                            analyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem toCache = playlist.getItem(trackIndex);
                    if (toCache != null && toCache.isCacheable() && !toCache.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", toCache.uri);
                            cacheIntent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            // Plain downloads call downloadFile directly, and download-and-play
                            // calls download with the play-later intent.
                            cacheService.downloadFile(toCache.uri);
                        }
                    }
                }
                break;
            case 13:
                if (this.playlist != null && cacheService != null) {
                    AudioItem toCancel = this.playlist.getItem(trackIndex);
                    if (toCancel != null) {
                        cacheService.cancelDownload(toCancel.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(trackIndex);
                analyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Pause and stop act only on the row the service is on in this playlist,
                        // so an entry from a menu opened earlier does nothing once playback has
                        // moved.
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // On the playing track this seeks the service to 0 and also resets the stored
                    // position. On any other track only the stored position is reset, which needs
                    // the cache service. The list is redrawn only if one of these happened.
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(trackIndex), 0);
                            refresh = true;
                        }
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem toDelete = this.playlist.getItem(trackIndex);
                    if (toDelete != null) {
                        if (cacheService != null) {
                            // A bound service deletes directly; otherwise a DELETE intent carries
                            // the file.
                            cacheService.deleteCache(toDelete.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", toDelete.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInMenu, the share action is pinned to the bar with its icon; otherwise it is
        // removed.
        if (shareInMenu) {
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
        // The refresh action is kept only for expandable playlists. refreshItem is captured so
        // showRefresh and hideRefresh can reach it later.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // Replays a spinner request made before the menu existed.
            if (refreshPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload gets the inflater and false, and its result is OR-ed into the
        // otherwise false result.
        result |= super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int menuId = item.getItemId();
        switch (menuId) {
            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the superclass also sees them. The
                // repeat entries count as handled only when a playlist exists.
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshList can restore it afterwards.
                saveListIndex();
                startExpand();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // A prepared service shares "listening to" with its text, plus the file for remote
                // items. Otherwise the playlist's current item is described. An empty result falls
                // back to the app name.
                String text = "";
                // For example, with now-playing text "Song" and a remote current item, the shared
                // text is the listening_to text, a space, then the item's uri.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    // getNowPlayingText already wraps its result in listening_to and may return an
                    // empty string, which the check below replaces.
                    text = getNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled |= super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present. For example, title "Song",
     * artist "Band", no album and year "1999" give "Song (Band, 1999)". Remote items append the
     * file after a space, and an untitled item uses the file alone. A non-empty result is wrapped
     * in the listening_to format; an empty one is returned as it is.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                nowPlaying = audioItem.title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += audioItem.artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + audioItem.year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += audioItem.album;
                            if (hasYear) {
                                nowPlaying += ", " + audioItem.year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += audioItem.year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
        return nowPlaying;
    }

    /**
     * The list position and player state are saved on every pause, before any later stop or
     * destroy.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListIndex();
        retainingInstance = false;
    }

    private boolean retainingInstance;

    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            // Ads are refreshed on a return to the screen only for expandable playlists.
            AdManager.refresh();
        }
    }

    /**
     * Marks a configuration-change restart. onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only while a fetch is pending, so a restore restarts just that
        // fetch through the managed progress dialog.
        if (pendingItem != null) {
            outState.putParcelable(extra_pendingInfoItem, pendingItem);
        }
        // Kept so a recreated screen still skips the stream that returned nothing.
        outState.putString(extra_lastBadHtml, lastBadHtml);
        outState.putBoolean(extra_showingTrackInfo, showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing. Otherwise the last
        // saved value is kept.
        if (showingTrackInfo && infoView != null) {
            // Save the scroll Y position
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(extra_trackInfoScrollY, infoScrollY);
            }
        }
        // The info strings are saved every time, even when empty, so an info dialog shown again
        // after recreation has its content.
        outState.putString(extra_trackInfoTitle, infoTitle);
        outState.putString(extra_trackInfoAlbum, infoAlbum);
        outState.putString(extra_trackInfoArtist, infoArtist);
        outState.putString(extra_trackInfoYear, infoYear);
        outState.putString(extra_trackInfoShoutcast, infoShoutcast);
        outState.putString(extra_trackInfoDescription, infoDescription);
        outState.putBoolean(extra_startProgressWhenActionReady, refreshPending);
        outState.putBoolean(extra_needProgressAction, refreshNeeded);
        outState.putBoolean(extra_expandable, expandable);
        // Lets onCreate restore the title before the service reconnects.
        outState.putString(extra_statusText, statusText);
    }

    /**
     * The bind is guarded by both flags so repeated starts do not bind twice. The receivers use
     * localBroadcast, which onCreate has set by then.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !bindPending) {
            bindPending = true;
            // Binding alone does not deliver this intent to onStartCommand, so the START action
            // only identifies the bind.
            Intent intent = new Intent("com.mivorio.dev842139.app996796.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // A bind that fails leaves cacheBound false, so the next start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app996796.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app996796.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Run last, so the controls reflect the current service state on every return to the
        // screen.
        updateProgressUi();
    }

    /**
     * The playlist is saved only when it is expandable and the manager is not already saving or
     * expanding. Cached views are cleared so they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager reports that it is saving or expanding.
        if (expandable && !Audio553810_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            // Cancelling and clearing the field lets the next start run a fresh sync.
            syncTask.cancel(true);
            syncTask = null;
        }
        if (playerBound || bindPending) {
            // Unbinding happens also while a bind is only pending, since bindService has already
            // registered the connection.
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // setTrackTitle and updateProgressUi look these views up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefresh();
        // The time stops blinking; onServiceConnected starts it again for a paused track.
        stopBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The activity's playlist is placed in the manager before SAVE is sent.
     */
    private void savePlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.action.SAVE", null, this, Audio553810_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553810_playlist.json");
        Audio553810_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(mgrIntent);
    }

    /**
     * Reconciles cache entries for every playlist track with the files on disk and with the
     * service's playback state. The activity field must be set before execute(), because it starts
     * null and is read on the worker thread. The result is a Boolean for "something changed".
     */
    final class CacheSyncTask extends AsyncTask {
        Audio553810 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Storage and download availability are read once per run, so every track in the
                // loop gets the same decision.
                boolean cacheAllowed = CachePolicy.isStorageAvailable();
                boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // onCurrentPlaylist decides whether the service's live state applies.
                    // Otherwise an empty item stands in for the current item.
                    boolean onCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Cancellation is checked once per track, so onStop ends the loop between
                        // entries.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackFile = trackItem.uri;
                            boolean sameFile = trackItem.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(trackFile)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackFile);
                                // When storage is not available, cacheAllowed is false and
                                // fileExists stays false. Every cached entry is then marked
                                // uncached, and every DOWNLOADED entry below is reset to NONE.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheAllowed){
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cachefile = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName);
                                            fileExists = cachefile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setFlagged(trackFile, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheAllowed){
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cachefile = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName);
                                            fileExists = cachefile.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setFlagged(trackFile, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackFile, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState type = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // track is downloadable and not a live stream.
                                if (downloadAllowed && type == CacheItem.CacheItemState.QUEUED) {
                                    if (trackItem.isCacheable()) {
                                        if (!trackItem.trackType.isLiveStream()) {
                                            activity.cacheService.downloadFile(trackItem.uri);
                                        }
                                    }
                                } else if (type == CacheItem.CacheItemState.PLAYING || type == CacheItem.CacheItemState.STREAMING) {
                                    // A PLAYING or STREAMING entry for any track other than the
                                    // one the service is on is demoted to STOPPED, so the list
                                    // never shows two tracks playing.
                                    if (!onCurrentPlaylist || !sameFile) {
                                        activity.cacheService.setItemStatus(trackFile, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The track the service is on gets its entry type from the service's
                            // live state. Streaming playback is told apart from local playback,
                            // and a stopped service leaves the entry alone.
                            if (onCurrentPlaylist) {
                                if (sameFile) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(trackFile, CacheItem.CacheItemState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(trackFile, CacheItem.CacheItemState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(trackFile, CacheItem.CacheItemState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else { // We could not access the audio service
                    // Without the service only file presence is reconciled. Queued downloads and
                    // playing states are left alone.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackFile = trackItem.uri;
                            if (activity.cacheService.isTracked(trackFile)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(trackFile);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (cacheAllowed){
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cachefile = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName);
                                            fileExists = cachefile.exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setFlagged(trackFile, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheAllowed){
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File cachefile = new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName);
                                            fileExists = cachefile.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setFlagged(trackFile, true);
                                    } else {
                                        activity.cacheService.setItemStatus(trackFile, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Boxed to Boolean for onPostExecute, which casts it back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a boolean, so the cast and unboxing below always find
            // a value.
            Boolean changed = (Boolean) o;
            // The list is redrawn only when an entry changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && changed) {
                if (activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Sets up the controls and list, restores the saved dialog and title state, then either asks
     * the manager to LOAD an expandable playlist or builds a fixed one at once. Services and
     * receivers are left for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553810_activity_title);
        // The controls are inflated with NO_ID, so the inflated root keeps its own id. The later
        // lookup of music_controls as a LinearLayout in onToolbarSwatchReady finds it only if that
        // layout's root has that id and type.
        ViewStub controlsView = findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(ViewStub.NO_ID);
            if (controlsView.inflate() == null) {
                controlsView.setVisibility(View.GONE);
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
        ImageButton prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }
        recycler = findViewById(R.id.recycler);
        // recycler is used without a null check, so the layout must contain it.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 marks the accent color as unresolved.
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        if (savedInstanceState != null) {
            // The restored values feed the managed info dialog shown again after recreation, and
            // the title shown until the service reconnects.
            showingTrackInfo = savedInstanceState.getBoolean(extra_showingTrackInfo);
            lastBadHtml = savedInstanceState.getString(extra_lastBadHtml);
            pendingItem = savedInstanceState.getParcelable(extra_pendingInfoItem);
            infoTitle = savedInstanceState.getString(extra_trackInfoTitle);
            infoAlbum = savedInstanceState.getString(extra_trackInfoAlbum);
            infoArtist = savedInstanceState.getString(extra_trackInfoArtist);
            infoYear = savedInstanceState.getString(extra_trackInfoYear);
            infoShoutcast = savedInstanceState.getString(extra_trackInfoShoutcast);
            infoDescription = savedInstanceState.getString(extra_trackInfoDescription);
            infoScrollY = savedInstanceState.getInt(extra_trackInfoScrollY, 0);
            statusText = savedInstanceState.getString(extra_statusText);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(extra_startProgressWhenActionReady);
            refreshNeeded = savedInstanceState.getBoolean(extra_needProgressAction);
            expandable = savedInstanceState.getBoolean(extra_expandable);
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for. autoStartPending is always cleared here, so only an
            // explicit AutoPlayTrack starts playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // When the manager is already loading or expanding, no second load is started. The flags
        // are computed only on a fresh start, and a running expansion shows the spinner.
        if (!Audio553810_PlaylistManager.isLoadingOrExpanding(this)) {
            // A fixed playlist is built here from the resource arrays, while an expandable one is
            // loaded by the manager from its saved file.
            expandable = Playlist.isExpandable(this, R.array.Audio553810_track_types, R.array.Audio553810_track_files);
            if (expandable) {
                refreshNeeded = true;
                // 86,400,000 ms is 24 h × 3,600 s × 1,000 ms. It drops to 0 when a track-info
                // dialog is showing or about to be fetched, so that case passes the manager a
                // maximum age of zero instead of a day.
                long maxAge = 86400000; // 24 hours
                if (showingTrackInfo || pendingItem != null) {
                    maxAge = 0;
                }
                Intent mgrIntent = new Intent("com.mivorio.dev842139.app996796.Audio553810.PlaylistManager.action.LOAD", null, this, Audio553810_PlaylistManager.class);
                mgrIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553810_playlist.json");
                // The receiver handles PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED by starting an
                // expansion.
                mgrIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(mgrIntent);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.assetPath = "Audio553810/playlist_0";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Audio553810_track_files,
                        R.array.Audio553810_track_titles, R.array.Audio553810_track_descriptions, R.array.Audio553810_track_types);
                loadedExpander.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                loadedExpander.playbackOrder = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.id = getClass().getName();
                // refreshList shows the fixed playlist at once. The services bind later in
                // onStart, so auto-play then waits for onServiceConnected.
                playlist = loadedExpander.build();
                refreshList();
            }
        } else {
            // After a recreation, the saved expandable and refreshNeeded values are kept.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio553810_track_types, R.array.Audio553810_track_files);
                refreshNeeded = expandable;
            }
            if (Audio553810_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors are derived from the theme until the toolbar swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * The info task is cancelled so its listener does not open a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The reference is dropped here; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    /**
     * Runs each time before the menu is shown, so the checked entries follow the current modes,
     * stored preference first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = subMenu.findItem((getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed below, checks the off entry.
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

}
