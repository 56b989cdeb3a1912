/*
 * Runs an audio playlist screen. It builds a playlist or asks a playlist manager service to load
 * one, shows it in a RecyclerView, and sends play, pause, stop, seek, shuffle and repeat requests
 * to a bound AudioService through start intents. Local broadcasts from the player and the manager
 * update the seek bar, time labels, title and list. A bound cache service is reconciled with the
 * playlist on a background task. Track-info dialogs fetch metadata asynchronously. Tone requests
 * pass a write-settings step and a storage-permission step before a ringtone service is started.
 * Bindings and receivers are created in onStart and released in onStop.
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
 * One instance serves as the click listener for the transport and mode buttons and as the
 * adapter's row-click and row-context-menu listener, so all user input reaches the methods below
 * through this object.
 */
public class Audio553812 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean defaultEnabled = true;
    /**
     * The checker is static and shared by every instance. It is used only to answer
     * isParentReachable for the "material" theme.
     */
    private static MivorioActivity.ThemeSupportChecker themeChecker = new MivorioActivity.ThemeSupportChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set when the player binding connects and cleared in onDestroy. Unbinding in onStop does not
     * clear it, so a started activity may see the reference from an earlier binding until
     * onServiceConnected replaces it.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set from the result of bindService in onStart and again when the cache connection succeeds.
     * Cleared on unbind or disconnect, so it also tells onStop whether unbindService is needed.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync task exists at a time. startCacheSync creates one only while this is null,
     * and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    private View infoView;
    /**
     * infoScrollY through infoDescription hold the content of the track-info dialog (id 2). They
     * are written by fillTrackInfo, saved in onSaveInstanceState and read back in onCreate, so the
     * dialog can be rebuilt after recreation.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose information is being fetched behind the progress dialog (id 3). It is non-null
     * from the menu choice until the lookup reports back, fails or is cancelled, and it is saved
     * so a restored progress dialog can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    Cancelable infoTask;
    /**
     * URI of the last live stream whose lookup came back empty. Such a stream is not looked up
     * again while it stays equal. The field is volatile because a lookup callback may run on
     * another thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Asks that track 0 be played once both the playlist and the service exist.
     * setupPlaylistAdapter or onServiceConnected clears it after acting on it.
     */
    private boolean autoStartPending;
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner should run while refreshItem does not exist yet.
     * onCreateOptionsMenu replays the request when the menu is built.
     */
    private boolean refreshAnimating;
    /**
     * True when the playlist can be expanded. Only then does the options menu keep its refresh
     * entry.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is on screen. The dialog's OK and cancel handlers clear it,
     * and it decides whether onSaveInstanceState reads the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallbacks cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo once, and it is passed along when
     * the app name is used as share text.
     */
    int accentColor = -1;
    /**
     * pendingRequestCode and pendingTrackIndex remember a tone request across permission prompts
     * and the settings screen. Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound,
     * and -1 in either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Default control tint. applyThemeColors replaces it with the toolbar's text color or a swatch
     * color, and indicatorColor follows as a dimmed form of it.
     */
    private int tintColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the blinker applies on its next run. Each run flips it, so the current time
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * The Handler is created with the activity, so its runnables run on the thread that created
     * the activity. Lookup results and failure toasts are posted through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start, or -1
     * for none. It takes precedence over autoStartPending and is cleared after use.
     */
    private int autoPlayTrack = -1;

    /**
     * Example: title "Song", album "A" and year "1999" give "Song (A, 1999)". A shareable URI is
     * appended after a space. With no title the URI alone is used, and a null item gives an empty
     * string. A non-empty result is passed through listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String container = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Every part in parentheses is optional, and a comma is added only between parts
                // that exist. For example, artist "B" and year "2001" with no album give "Song (B,
                // 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    container = title + " (";
                    if (hasAlbum) {
                        container = container + album;
                        if (hasArtist) {
                            container = container + ", " + artist;
                        }
                        if (hasYear) {
                            container = container + ", " + year;
                        }
                    } else if (hasArtist) {
                        container = container + artist;
                        if (hasYear) {
                            container = container + ", " + year;
                        }
                    } else if (hasYear) {
                        container = container + year;
                    }
                    container = container + ")";
                } else {
                    container = title;
                }
                // A remote item also gets its URI appended when it has a title, so shared text
                // carries a link. A local item gets only the formatted title.
                if (audioItem.isRemote()) {
                    if (container.length() > 0) {
                        container = container + " ";
                    }
                    container = container + audioItem.uri;
                }
            } else {
                // With no title, only a non-empty URI is used, and it is used whether the item is
                // remote or local. Otherwise the result stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    container = audioItem.uri;
                }
            }
        }

        // An empty result is returned unwrapped, so callers can test its length and substitute
        // their own text, as both share handlers do.
        return container.length() > 0 ? getString(R.string.listening_to, container) : container;
    }

    /**
     * The tone request is stored first because the permission dialog and the system prompt answer
     * later. If storage permission is already granted, the tone is set at once. If not, the
     * request goes to the system, with an explanation dialog first when one is due, and
     * onRequestPermissionsResult finishes the request with pendingTrackIndex.
     */
    private void requestStorageAndSetTone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is used here, not the parameter. It is
                                // the same value unless another request replaced it while the
                                // dialog was open, and it tells onRequestPermissionsResult which
                                // tone type to set.
                                ActivityCompat.requestPermissions(Audio553812.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the explanation drops the request, so a
                                // later permission result cannot act on a stale track index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The request code chooses the RingtoneManager type: 1 is TYPE_RINGTONE, 2 is
            // TYPE_NOTIFICATION and 3 is TYPE_ALARM. Any other code sets nothing but still clears
            // the pending fields.
            switch (requestCode) {
                case 1:
                    setToneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setToneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setToneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    //region Progress

    private void startRefreshAnimation() {
        // The flag is set before the check. If the menu item does not exist yet, the flag stays
        // true and onCreateOptionsMenu starts the spinner later. Once the action view is expanded,
        // no request is left to replay.
        refreshAnimating = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
    }

    /**
     * Collapsing is skipped when there is no menu item, but the flag is always cleared, so a later
     * menu build does not start a spinner for a refresh that has ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    //endregion

    //region Metadata

    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String shoutcast;
        // Comparing by reference with ShoutcastInfo.empty() treats only the shared empty instance
        // as no data. A different object with blank fields still fills the listener and bitrate
        // rows.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // The stream's current song goes two line breaks below the item title. For example,
            // title "Radio" and song "Tune" give "Radio", a blank line, then "Tune". A blank song
            // title leaves the item title alone.
            infoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;
            shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those rows for
        // any info shown through this method. Only the title, the stream status and the
        // description can appear.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Called when a lookup finishes or with empty info for a stream that failed before. The fields
     * are cleared at once, so cancelling the progress dialog afterwards does not cancel a finished
     * task. The dialog swap runs later on the handler, where dialog 3 is removed before dialog 2
     * is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The rest of the processing runs on the UI thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, shoutcastInfo);
                    // A freshly fetched item always starts at the top. Only a restored dialog
                    // keeps its saved scroll offset.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // infoView comes from onCreateDialog(2). When the dialog is prepared without
                // showingTrackInfo set, its current contents are left as they are.
                if (!showingTrackInfo || infoView == null) {
                    break;
                }
                TextView titleText = infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String metadata = infoTitle;
                    // A track with no title, whether null or empty, shows the no-title text, so
                    // the title row is never blank.
                    if (metadata == null || metadata.length() <= 0) {
                        metadata = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(metadata);
                }
                TextView artistText = infoView.findViewById(R.id.artist_text);
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                // The artist, album, year, stream and description rows follow one rule. A null or
                // empty value hides the heading, the divider line and the text together, and a
                // non-empty value shows all three with the text set.
                if (infoArtist == null || infoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                TextView albumText = infoView.findViewById(R.id.album_text);
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                if (infoAlbum == null || infoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                TextView yearText = infoView.findViewById(R.id.year_text);
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                if (infoYear == null || infoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                TextView shoutcastText = infoView.findViewById(R.id.shoutcast_text);
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                if (infoShoutcast == null || infoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                TextView descriptionText = infoView.findViewById(R.id.description_text);
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                if (infoDescription == null || infoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable so the ScrollView has
                        // laid out its new text first. Scrolling right away could be clamped
                        // against the old content height. The offset is restored only when a
                        // description exists.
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
                }
                break;
            case 3:
                // The item is copied into a final local because the callbacks below capture it,
                // and pendingItem may be cleared or replaced before they run.
                final AudioItem item = pendingItem;
                // There is nothing to fetch, for example after a restore without a pending item.
                // Removal and the failure toast are posted because the dialog is still being
                // prepared for display.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio553812UnableToGetInfoRunnable(this));
                    }
                    break;
                }
                if (item.trackType.isLiveStream()) {
                    // A live stream is looked up only if its URI differs from the last URI that
                    // gave no info. Otherwise the dialog opens at once with empty stream data,
                    // which saves a network round trip that already failed.
                    if (differsFromLastHtml(item.uri)) {
                        // This reassigns the same item so the saved state keeps it while the
                        // lookup runs.
                        pendingItem = item;
                        final InfoAsyncTask.TrackLookupListener callback = new InfoAsyncTask.TrackLookupListener() {
                            @Override
                            public void onTrackLoaded(final ShoutcastInfo shoutcastInfo) {
                                // An empty result records this URI as the last failure, and any
                                // real result clears the record. A stream that recovers is
                                // therefore queried again after its first success.
                                lastBadHtml = shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty() ? item.uri : null;
                                showTrackInfo(item, shoutcastInfo);
                            }
                            @Override public void onError(String html, int errorCode) { }
                        };
                        InfoAsyncTask shoutcastTask = new InfoAsyncTask(callback);
                        // The task is stored before it is started, so the progress dialog's cancel
                        // handler can reach it while it runs.
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Items that are not live streams are read by a file-metadata task. Asset
                    // items are opened from the APK, and all other items are fetched from their
                    // URI.
                    pendingItem = item;
                    final InfoLoadListener callback = new Audio553812InfoLoadHandler(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String strFilename = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // An asset path joins the playlist folder and the item URI with a
                            // slash. For example, folder "f" and URI "a.mp3" give "f/a.mp3". A
                            // null or empty folder, or no playlist, leaves the URI alone.
                            String strPath = folder != null && !"".equals(folder) ? folder + "/" + strFilename : strFilename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(strPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio553812FallbackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Returns false for a null URI. A live item with no URI therefore never starts a lookup and
     * shows empty stream info. For example, with lastBadHtml "u", the URI "u" gives false and "v"
     * gives true.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read its children after the dialog is built.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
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
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling stops only a running lookup. Removing the dialog makes the next
                // showDialog(3) build a new one, and that call runs onPrepareDialog, which starts
                // a new fetch.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            default:
                return super.onCreateDialog(id);
        }
    }

    //endregion

    //region Shuffle and Repeat

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the dimmed indicator color. ONE_TRACK shows the
        // repeat-one icon in tintColor. ALL_TRACKS shows the plain icon, and the setColorFilter
        // call after the switch sets its final color to tintColor. An unknown mode gets the dimmed
        // plain icon and returns early.
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is written to the service, the local playlist, the icon and the shared preferences,
     * in that order. commit writes synchronously, so a read right after sees the new value. A null
     * or empty message shows no toast, which is how the menu entries call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String strToast) {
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

        if (strToast != null && strToast.length() > 0) {
            showToast(strToast);
        }
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;
        if (prefs != null) {
            // A missing key gives OFF, so this returns null only when getPrefs returns null.
            // valueOf throws IllegalArgumentException if the stored text is not a constant name.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when no
     * preferences object is available, so toggles made before the service binds still take effect.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode result;
        if ((result = readSavedRepeatMode()) == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SEQUENTIAL and unknown orders show the shuffle icon dimmed. SHUFFLE keeps whatever
            // drawable is set and only changes the tint to tintColor.
            switch (playbackOrder) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's list is
     * reshuffled only if its order differs from the local one, or if there is no local playlist.
     * When both are the same object, the second shuffle is skipped and the order is not scrambled
     * twice.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String strToast) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(playbackOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if (strToast != null && strToast.length() > 0) {
            showToast(strToast);
        }
    }

    /**
     * This works like readSavedRepeatMode. A missing key gives SEQUENTIAL, null comes only from
     * missing preferences, and a stored name that is not an enum constant makes valueOf throw.
     */
    private Playlist.PlaybackOrder readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder result = null;
        if (prefs != null) {
            result = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Preference first, then the playlist, then the service, then SEQUENTIAL, matching the order
     * used in currentRepeatMode.
     */
    private Playlist.PlaybackOrder currentPlaybackOrder() {
        Playlist.PlaybackOrder result;
        if ((result = readSavedShuffleMode()) == null) {
            if (playlist != null) {
                result = playlist.playbackOrder;
            } else if (audioService != null) {
                result = audioService.getPlaybackOrder();
            } else {
                result = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Redraws both indicators from the effective modes. It is called after the service connects
     * and after a new playlist arrives, when either source may have changed.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(currentPlaybackOrder());
        updateRepeatIcon(currentRepeatMode());
    }

    //endregion

    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveAndNegative,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back and outside taps, which press neither button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveAndNegative)
                .setNegativeButton(android.R.string.cancel, positiveAndNegative)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when playback is running and the service holds this activity's
     * playlist. In every other case the play button shows. The views are found lazily because
     * onStop may clear the cached references.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show;
        if (playing && isPlayingThisPlaylist()) {
            show = true;
        } else {
            show = false;
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the system screen that lets this package modify system settings, with request code 50.
     * onActivityResult checks the grant and continues with the storage-permission step using the
     * stored request. Declining or cancelling the explanation dialog drops the request.
     */
    private void requestSettingsAndSetTone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app996796"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick messages, such as repeated shuffle or repeat taps, replace the
     * text on screen instead of queuing. Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    //region Themes

    private void applyThemeColors(int tintColorFromToolbar) {
        // An argument of -1 means take the primary text color of the toolbar theme, and if the
        // theme attribute does not resolve, the current tint stays. Since -1 is also opaque white
        // as an int, a swatch of exactly that color is treated the same way. indicatorColor
        // becomes a dimmed form of the tint, or the tint itself when there is no toolbar theme.
        if (tintColorFromToolbar == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColorFromToolbar = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = tintColorFromToolbar;
            }
        } else {
            this.tintColor = tintColorFromToolbar;
        }
        indicatorColor = tintColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        // Play, pause, previous, next, the title and both time labels take the full tint. The
        // shuffle and repeat indicators take the dimmed color, which is why their updateX methods
        // use indicatorColor for the off state.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    //endregion

    private void setToneFromItem(final int index, final int ringtoneType) {
        // The checks run in order: external storage must be mounted, a playlist must exist, the
        // index must be valid and give an item, the item must not be a live stream, and a ringtone
        // needs telephony. The first failing check shows its own long toast. Only when all pass
        // does SetRingtoneService receive the item, the playlist folder and the tone type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback does not move these controls. For a state change, valueOf throws
     * on a missing or unknown state name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strBroadcastName = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED".equals(strBroadcastName)) {
                String strState = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(strState)) {
                    case Preparing:
                        // While preparing, the title comes straight from the service and the pause
                        // button shows early. The seek bar and time reset to zero until the first
                        // position or Playing update arrives.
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
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player blanks the title unless it already shows the no-track
                        // text, and that text stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlaybackUi reads the duration and position and restarts the
                        // one-second polling, so this branch is what resumes progress after a
                        // pause or a new track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows show playback state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED".equals(strBroadcastName)) {
                if (seekBar != null) {
                    int iPosition = intent.getIntExtra("com.mivorio.dev842139.app996796.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(iPosition);
                    setCurrentTime(TimeFormatter.format(iPosition));
                }
            } else if ("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(strBroadcastName)) {
                String strText = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track label. Text that arrives while the player is
                // stopped blanks the title instead, unless the label is already showing, which
                // keeps a stopped player from showing a stale track name.
                if (strText == null || strText.length() == 0) {
                    strText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    strText = "";
                }
                setTrackTitle(strText);
            } else if ("com.mivorio.dev842139.app996796.broadcast.ERROR".equals(strBroadcastName)) {
                String error = intent.getStringExtra("com.mivorio.dev842139.app996796.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if (!"com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_SET".equals(broadcast)) {
                "com.mivorio.dev842139.app996796.SetRingtoneService.ERROR".equals(broadcast);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the replies to the LOAD and EXPAND requests. Whether the old playlist was
         * playing is computed before the field is replaced, because isSamePlaylist compares
         * against the old instance. A new playlist keeps the current repeat and shuffle settings.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast = intent.getAction();
            if ("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
                boolean playlistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = currentRepeatMode();
                Playlist.PlaybackOrder oldPlaybackOrder = currentPlaybackOrder();
                Playlist newPlaylist = Audio553812_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldPlaybackOrder;
                    // The service's track position is moved onto the new playlist before the
                    // adapter is rebuilt, so the highlighted row matches what is playing.
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    // A loaded playlist is saved again at once through the manager. The EXPANDED
                    // branch below does not save, because expand requests ask for a save
                    // themselves.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        // audioService is non-null here, since playlistWasPlaying requires it. The
                        // resume position is reset so the new list is not resumed at the old
                        // offset.
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                // No saved playlist could be loaded, so the manager is asked to build and expand
                // one from the bundled resources.
                openPlaylistManager();
            } else if ("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                boolean playlistWasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = currentRepeatMode();
                Playlist.PlaybackOrder oldPlaybackOrder = currentPlaybackOrder();
                Playlist newPlaylist = Audio553812_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldPlaybackOrder;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops whether or not a playlist came back, because the expand
                // request has ended either way.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
                String statusCode = intent.getStringExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define. Only
                    // an expand failure stops the spinner, and other errors leave the UI
                    // unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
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
     * Gives newPlaylist to the service. If the service holds a different instance of the same
     * playlist, its current track is carried over first. If the service holds an unrelated
     * playlist, the method returns and the service keeps that playlist. With no service playlist,
     * the new list is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.dumpDebugInfo();
                // Callers assign the field before calling, so a service already holding this very
                // instance skips the index search and only copies the player state.
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if its item matches the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // identity and then by URI. For example, a stale index 3 whose row changed is
                    // replaced by wherever the current item now sits, and an invalid result leaves
                    // the new list's index alone.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player, on a
     * background thread, reading the activity's fields directly. It returns true when any record
     * changed, and onPostExecute then redraws the list. Cancelling stops the loops between tracks.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio553812 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePolicy.isStorageAvailable();
                boolean queueEnabled = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, no track here counts as
                    // current, since current is used only together with currentPlaylist below.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean current = trackItem.isSameTrack(currentItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                // A track flagged as cached loses the flag when storage is
                                // unavailable or its file is missing. A track marked DOWNLOADED
                                // but not flagged gets the flag if the file exists, and otherwise
                                // drops back to NONE.
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileExists(item.fileName))) {
                                        activity.cacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileExists(item.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemState cacheState = item.state;
                                // Queued downloads are started only when downloading is allowed
                                // and the track is cacheable and not live. A track still marked
                                // PLAYING or STREAMING that is no longer the service's current
                                // track is set to STOPPED.
                                if (queueEnabled && cacheState == CacheItem.CacheItemState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(trackItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheItemState.PLAYING
                                        || cacheState == CacheItem.CacheItemState.STREAMING)
                                        && (!currentPlaylist || !current)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused. A stopped current track keeps its
                            // state.
                            if (currentPlaylist && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the cached flags are repaired. Play states are
                    // left alone because no track can be called current.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getCacheItem(uri);
                                if (item.cached) {
                                    if (cacheEnabled && activity.isCachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlagged(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheItemState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileExists(item.fileName)) {
                                        activity.cacheService.setFlagged(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheItemState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing cannot hit null. A
            // cancelled task changes no UI even if it finished its work.
            Boolean changesResult = (Boolean) result;
            if (!isCancelled() && changesResult && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Starts the cache sync once the cache service is connected and the playlist is there.
    private void startCacheSync() {
        // Needs both the cache service and the playlist, so it is called from setupPlaylistAdapter
        // and from the cache connection, and whichever call comes second starts the task. The
        // field stays set after the task finishes, so one sync runs per start until onStop clears
        // it.
        if (cacheTask == null && cacheService != null && playlist != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * An empty or null name counts as missing without touching the file system. Files are resolved
     * inside the cache service's directory.
     */
    private boolean isCachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    //region Progress

    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call because onStop clears it. When the service
        // is absent or plays another playlist, every control resets to idle and the title shows
        // the no-track label.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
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
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown title only when nothing, or the
                    // no-track label, is shown, so error text set by the receiver is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int iPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 means unknown and is shown as "0:00". For
                    // example, 75000 ms would be formatted by TimeFormatter for display.
                    if (iPosition != -1) {
                        seekBar.setProgress(iPosition);
                        setCurrentTime(TimeFormatter.format(iPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int iDuration = audioService.getDuration();
                    setTotalTime(iDuration != -1 ? TimeFormatter.format(iDuration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Polling starts only while playing. A paused or stopped player needs no
                        // ticks, and the state receiver calls this method again on Playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // playlist. Otherwise just the time label follows the thumb, and
                        // programmatic setProgress calls cannot cause a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTotalTime(String string) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. It stops when playback
     * stops or when onStop clears seekBar, because the next tick then finds no seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int iPosition = audioService.getCurrentPosition();
                    if (iPosition != -1) {
                        seekBar.setProgress(iPosition);
                        setCurrentTime(TimeFormatter.format(iPosition));
                    } else {
                        // A position of -1 is passed to setProgress as it is, and the label still
                        // reads "0:00". ProgressBar clamps the value into its range.
                        seekBar.setProgress(iPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private void setCurrentTime(String string) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Blinks the current time while playback is paused.
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Nothing happens until currentTimeView has been found through setCurrentTime, so a
        // blinker started before the view is known keeps running until a later call finds the
        // view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when no view exists yet. It is saved with the instance state,
        // and the receivers compare it with the no-track label.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    //endregion

    private void openPlaylistManager() {
        // Builds a skeleton playlist with the current repeat and shuffle settings and passes it to
        // the manager through its static holder. It then starts EXPAND with the resource array ids
        // and the JSON file name to save to. The outcome comes back as a PLAYLIST_EXPANDED or
        // ERROR broadcast, which stops the spinner started here.
        Intent launchIntent = new Intent("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio553812_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetPath = "Audio553812/playlist_1";
        builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
        builder.playbackOrder = currentPlaybackOrder();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        Audio553812_PlaylistManager.setCurrentPlaylist(builder.build());
        launchIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILES_RES_ID", R.array.Audio553812_track_files);
        launchIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio553812_track_titles);
        launchIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio553812_track_descriptions);
        launchIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio553812_track_types);
        launchIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553812_playlist.json");
        launchIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(launchIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position and starts the cache sync. Auto-play needs both a playlist and a service. Without
     * either, the method returns with the request still pending, and onServiceConnected acts on
     * it.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio553812));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playlistWasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // Auto-play never interrupts this playlist's own playback. It starts only when the
            // service is stopped, or paused on a different playlist. The intent's track index is
            // consumed even when playback is not started.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistWasPlaying)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoStartPending) {
            boolean playlistWasPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistWasPlaying)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoStartPending = false;
    }

    //region Preferences

    private void saveListPosition() {
        // Saves the first fully visible row, using 0 when none is fully visible, together with the
        // player state and current index. These go to the activity-private preferences, a
        // different file from getPrefs. Nothing is saved before the layout manager exists.
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        int index;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * One named preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys, so the modes
     * persist separately from the per-activity list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app996796.AudioActivity", MODE_PRIVATE);
    }

    //endregion

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onCreate reads back. pendingItem is written only when
        // a lookup is in flight, so its absence on restore means no fetch needs restarting.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the info dialog shows. Otherwise the last known
        // infoScrollY is not saved.
        if (showingTrackInfo && infoView != null) {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        // A spinner request that was never shown is kept, so the recreated menu can start it.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the retained flag during a configuration change. onPause clears it again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        // Binding uses a START action intent. bindPending blocks a second bindService before the
        // first connection arrives. The three local receivers are registered once per start, since
        // onStop unregisters and clears them. The final UI refresh runs before the service
        // connects and shows whatever state the current fields allow.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev842139.app996796.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, so the flag is set only
            // for a binding that onStop must undo.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev842139.app996796.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev842139.app996796.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev842139.app996796.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev842139.app996796.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev842139.app996796.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                this.broadcastManager.registerReceiver(serviceReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev842139.app996796.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.mivorio.dev842139.app996796.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, broadcastFilter);
            }
        }

        updatePlaybackUi();
    }

    //region Service Connection

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read from the binder's serviceReference, so the activity calls
            // AudioService methods directly instead of through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service already holding this playlist gives its instance to the activity, so
                // both share one current index and state. A service with no playlist or an empty
                // one receives this activity's playlist. A service playing another playlist is
                // left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnLoad(false);
                }
                // A pending auto-play runs here when the playlist existed before the service
                // connected. The intent's track index wins over autoStartPending, and both are
                // cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // setCurrentFile is called before mergeAndDelete, and the sync starts only after both,
            // so it sees the merged cache records.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio553812_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    //endregion

    //region Overrides

    @Override
    public void onStop() {
        super.onStop();
        // Saving is skipped while the manager is still loading, saving or expanding, so a new save
        // does not start while that work is running.
        if (playlistExpandable && !Audio553812_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding in progress is undone as well, since bindService has already registered the
        // connection even before it connects.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached view references are cleared so the next start finds the views again. Clearing
        // seekBar also ends the progress polling at its next tick.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // The time stops blinking; onServiceConnected starts it again for a paused track.
        stopBlink();
    }

    /**
     * The playlist to save is passed through the manager's static holder, so it must be set before
     * the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.action.SAVE",
                null, this, Audio553812_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553812_playlist.json");
        Audio553812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio553812_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isSupported(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatchColor) {
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onStart, which registers the receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio553812_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // If the control stub inflates nothing, it is hidden. The button lookups below then
            // find nothing, and their listeners are skipped.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean savedTrackInfoShowing = false;

        // Restores the track-info state. A saved pendingItem marks the info as still being
        // fetched, so savedTrackInfoShowing is set for the playlist age decision below. The
        // restored progress dialog's prepare step then restarts the lookup.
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch. After recreation, the track has
        // already been started or skipped.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;
        // While the manager is not busy, an expandable playlist is loaded from its JSON file with
        // a maximum age of 24 hours, 24 × 60 × 60 × 1000 = 86,400,000 ms. The age passed is 0 when
        // track info is showing or being fetched. A fixed playlist is built from the resource
        // arrays at once. While the manager is busy, its broadcast delivers the result instead.
        if (!Audio553812_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio553812_track_types, R.array.Audio553812_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long age = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || savedTrackInfoShowing) {
                    age = 0;
                }
                Intent loadIntent = new Intent("com.mivorio.dev842139.app996796.Audio553812.PlaylistManager.action.LOAD",
                        null, this, Audio553812_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.FILENAME", "Audio553812_playlist.json");
                loadIntent.putExtra("com.mivorio.dev842139.app996796.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
                startService(loadIntent);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetPath = "Audio553812/playlist_1";
                Playlist.PlaylistExpander loaded = builder.addTracks(this,
                        R.array.Audio553812_track_files,
                        R.array.Audio553812_track_titles,
                        R.array.Audio553812_track_descriptions,
                        R.array.Audio553812_track_types);
                loaded.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
                loaded.playbackOrder = currentPlaybackOrder();
                loaded.repeatMode = currentRepeatMode();
                loaded.id = getClass().getName();
                playlist = loaded.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during manager work, the expandable state is recomputed because
                // no saved value exists. After recreation, the restored flags are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio553812_track_types, R.array.Audio553812_track_files);
            }
            if (Audio553812_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors the controls from the toolbar theme at once, without waiting for a swatch.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon when showShareAction is set, and removed
        // from the menu otherwise.
        if (showShareAction) {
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
        // The refresh entry exists only for expandable playlists. Keeping its MenuItem lets the
        // spinner expand its action view, and a spinner requested before the menu existed starts
        // here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the effective modes, so changes made with the
        // indicator buttons show in the menu. Any repeat mode other than one track or all tracks
        // checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(currentPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL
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
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Entries left unhandled fall through to super.onOptionsItemSelected. The shuffle entries
        // apply their mode and still report unhandled, so super also receives them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                openPlaylistManager();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String strText = "";
                // With a prepared service, the share text uses the service's now-playing title,
                // even when it plays another playlist, and the URI of its current remote item.
                // Without a prepared service, the text describes the local current track. When
                // both are empty, the app name is shared instead.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        strText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (strText.length() > 0) {
                            strText = strText + " ";
                        }
                        strText = strText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    strText = describeTrack(playlist.getCurrentItem());
                }
                String shareText = strText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : strText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as an intent using the action the service reports, so the
                    // service handles it like a stop from elsewhere.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled, and the item and service reference are dropped, so a late
        // callback finds no pending item and the destroyed activity no longer holds the service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can return to it after
        // any interruption.
        saveListPosition();
        retained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match requestStorageAndSetTone and continue with the stored track index
        // only when the first grant result is positive. An empty result array, which comes from an
        // interrupted request, sets nothing. The pending request is cleared after every code,
        // including ones passed to super.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setToneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Code 50 returns from the write-settings screen. The grant is checked again
                // rather than trusting resultCode. If it is granted, the storage-permission step
                // follows with the stored request.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetTone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    //endregion

    //region Helpers

    private boolean isPlayingThisPlaylist() {
        // Checks whether the service's playlist is this activity's playlist. Receivers, seeking,
        // previous/next and the play/pause buttons all use this test to decide whether to act.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value. Callers here pass only those three constants.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(typeResId);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 there is no per-app write-settings grant, so the check always passes
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasTelephony() {
        boolean result;
        // A missing TelephonyManager is treated as telephony present. Only a reported phone type
        // of NONE blocks ringtone actions.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //endregion

    //region Listeners

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Each menu entry's group id names the action and its item id carries the row position.
        // onContextItemSelected decodes both. Groups 1 to 3 use the same numbers as the tone
        // request codes, and group 6 opens track info.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // Cache and transport entries (groups 11-19), offered under the checks their handlers make
            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            if (cacheService != null && audioItem != null) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the row the service is currently on in this
            // playlist, the same test their handlers repeat.
            boolean currentInService = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (currentInService) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && (currentInService || cacheService != null)) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (audioItem != null) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_cached);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // An item id of -1 carries no row position, so it goes to the base class.
        if (menuItemId == -1) {
            return super.onContextItemSelected(item);
        }
        int menuItemGroupId = item.getGroupId();
        switch (menuItemGroupId) {
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        // Showing dialog 3 calls onPrepareDialog, which starts the lookup for the
                        // item set here.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
                if (ringtoneEnabled) {
                    // Each tone needs write-settings first. Without that grant, the settings
                    // screen is opened, and its result leads to the storage check. With the grant,
                    // the storage check runs at once.
                    if (canWriteSettings()) {
                        requestStorageAndSetTone(1, menuItemId);
                    } else {
                        requestSettingsAndSetTone(1, menuItemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetTone(2, menuItemId);
                    } else {
                        requestSettingsAndSetTone(2, menuItemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetTone(3, menuItemId);
                    } else {
                        requestSettingsAndSetTone(3, menuItemId);
                    }
                }
                break;
            case 4: {
                if (!shareEnabled) {
                    break;
                }
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        String strText = describeTrack(audioItem);
                        // A track with neither a title nor a URI gives empty text from
                        // describeTrack, so the app name is shared instead.
                        if (strText.length() == 0) {
                            strText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, strText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent and passed with the
                        // download, to be sent after the download completes. Each PendingIntent
                        // gets its own request code from RequestCodes.next(), so Android does not
                        // match the load intent and the play intent, or two downloads, as one
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String strTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app996796.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", menuItemId);
                        playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio553812_PlaylistManager.getActionPrefix());
                        if (strTitle != null && !strTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TITLE", strTitle);
                        }
                        Intent loadIntent = Audio553812_PlaylistManager.createLoadIntent(this, "Audio553812_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the download directly. Otherwise the
                            // DOWNLOAD action starts the service with the same URI and autoplay
                            // data as extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // As in the other cache entries, the bound service is called directly when
                        // present, and the service is otherwise started with an action intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app996796.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            // Group 15 is handled like group 14 and plays the row. onItemContextMenu does not add
            // a group 15 entry.
            case 15:
                playTrackAt(menuItemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only if the row is still the service's current track in this
                // playlist. The menu may have been opened before playback moved on. The resume
                // position is reset before the intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeOnLoad(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                    audioService.resumePosition = 0;
                    audioService.setResumeOnLoad(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // For the current track, rewinding seeks to 0 and also resets the cached size. For
                // any other row, only the cached size is reset, and only when the cache service is
                // bound. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnLoad(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(menuItemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setSize(playlist.getUri(menuItemId), 0);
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
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev842139.app996796.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev842139.app996796.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        // Transport buttons send intents to the bound service and do nothing until it is bound.
        // Previous and next control the service only when it plays this playlist. Otherwise they
        // move the local cursor, so the next play starts from the chosen row.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands over this playlist before the intent, so pressing play switches the
                // service from another playlist to this one, starting at the local current index,
                // or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev842139.app996796.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                analyticsEventName();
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
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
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
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            // The shuffle button toggles between the two orders and announces the new state in a
            // toast.
            if (currentPlaybackOrder() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode oldRepeatMode = currentRepeatMode();
            // The repeat button cycles through OFF, ONE_TRACK and ALL_TRACKS and back to OFF, with
            // a toast for each new mode.
            switch (oldRepeatMode) {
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

    /**
     * The local index moves first, so the list cursor changes even when nothing can play. Playback
     * needs an adapter item at that index and a service. This playlist then replaces the
     * service's, and a PLAY intent carries the index.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setResumeOnLoad(false);

        Intent playIntent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        playIntent.putExtra("com.mivorio.dev842139.app996796.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // The title view reference is cleared so the next title update looks the view up again.
        trackTitleView = null;

        // Without a live binding, the same play intent is used to bind. onServiceConnected then
        // refreshes the UI, and with a binding the UI refreshes at once.
        if (!serviceBound) {
            bindPending = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    //endregion

}
