/*
 * Runs one audio screen's user-facing jobs under Robolectric, with each screen opened from the
 * start screen, as an abstract base that a subclass gives the screen class and whether remote
 * files take their info title from tags. A local MediaServer is shared by every test in the class.
 * It is started once before them and stopped after them, while each test gets a fresh Host that
 * holds the real AudioService and AudioCacheService. Every click, menu choice or lifecycle step is
 * followed by host.settle(), which pumps the main looper, AsyncTasks and started services until
 * the app is quiet, so the assertions that follow see the final state. ManagedDialogs swaps
 * Robolectric's dialog bookkeeping for Activity's own, so managed dialogs are prepared and removed
 * as the screens expect.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The jobs of an audio screen, each tried from the start screen on the playlist that ships with
 * it, with the app's services running (Host). A subclass names the screen; its rows and whether
 * it expands are read from the screen's own arrays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioScreenTest.ManagedDialogs.class)
public abstract class AudioScreenTest {
    /**
     * Prefix for the app's intent actions and extras, joined to a class or service name, such as P
     * + "FileDownloader.action.CANCEL".
     */
    static final String P = "com.mivorio.dev842139.app996796.";
    /**
     * Shared by every test of the class; serve sets it before any test runs and stopServing stops
     * it after the last.
     */
    private static MediaServer server;

    /**
     * Also forms the resource names of the playlist arrays, through its simple name.
     */
    private final Class<? extends Activity> screen;
    // whether the info dialog takes its title from a remote file's tags
    private final boolean titledByTags;
    /**
     * Built anew in open() for each test, so the player, the cache and the delivered starts never
     * carry over between tests.
     */
    Host host;
    /**
     * Replaced by show() whenever the screen is recreated or reopened, so helpers never reach a
     * destroyed activity or its old RecyclerView.
     */
    Activity activity;
    RecyclerView list;

    protected AudioScreenTest(Class<? extends Activity> screen, boolean titledByTags) {
        this.screen = screen;
        this.titledByTags = titledByTags;
    }

    @BeforeClass
    public static void serve() throws Exception {
        server = serveMedia();
    }

    @AfterClass
    public static void stopServing() {
        server.stop();
    }

    // the playlists' remote entries; another test run on this machine may hold the port a while
    static MediaServer serveMedia() throws Exception {
        // Up to 301 attempts one second apart, about five minutes; the last BindException is
        // rethrown when tries reaches 300, while any other failure ends the loop at once.
        for (int tries = 0; ; tries++) {
            try {
                MediaServer media = new MediaServer(new File(MediaServer.FOLDER), MediaServer.PORT, "3,1,7,100,5,128,Loopback Song");
                media.start();
                return media;
            } catch (BindException busy) {
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(1000);
            }
        }
    }

    @Before
    public void open() {
        // Opens the screen through the start screen, so the launch intent is the one the app
        // itself builds.
        host = new Host();
        show(host.open(screen));
    }

    @After
    public void close() {
        // Stops and destroys every screen and service this test created, so nothing is left
        // running into the next test.
        host.close();
    }

    private void show(Activity shown) {
        activity = shown;
        list = (RecyclerView) shown.findViewById(R.id.recycler);
    }

    private int array(String name) {
        // For a screen class named X and name "types" this looks up the array X_track_types in the
        // app's package; getIdentifier gives 0 when there is no such array.
        return activity.getResources().getIdentifier(screen.getSimpleName() + "_track_" + name, "array", activity.getPackageName());
    }

    private boolean expandable() {
        // True when the screen's playlist has entries that the PlaylistManager expands into
        // further rows, judged from the same types and files arrays the screen reads.
        return Playlist.isExpandable(activity, array("types"), array("files"));
    }

    private AudioItem item(int row) {
        // The adapter must be a PlaylistAdapter whose items are AudioItems; any other row type
        // fails here with a ClassCastException.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    // the first row of that type
    private int row(TrackType type) {
        // A linear scan that returns the first match, so each screen's playlist must hold at least
        // one row of every type the tests ask for (FILE, ASSET, STREAM), or the test fails here.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (item(i).trackType == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    // the row scrolled into view
    private View rowView(int row) {
        // RecyclerView only binds holders for rows on screen; the scroll plus a settle lays the
        // row out, so findViewHolderForAdapterPosition returns a holder instead of null.
        list.scrollToPosition(row);
        host.settle();
        return list.findViewHolderForAdapterPosition(row).itemView;
    }

    private List<String> titles() {
        // Scrolls through every row in turn, so it leaves the list at its last row as a side
        // effect.
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((TextView) rowView(i).findViewById(R.id.title)).getText().toString());
        }
        return shown;
    }

    private void click(int id) {
        click(activity.findViewById(id));
    }

    private void click(View view) {
        // Settling after the click lets the bound service, the services it starts and the UI
        // updates finish before the caller asserts.
        view.performClick();
        host.settle();
    }

    private void option(int id) {
        // Goes through the activity's onOptionsItemSelected, just as a tap on the menu would.
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private Menu menu() {
        // The toolbar's own menu, where the screen inflates its options.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    // whether the menu, prepared afresh, checks that item
    private boolean checked(int id) {
        // Invalidating and settling runs onPrepareOptionsMenu again, so the check mark reflects
        // the player's current modes rather than a stale menu.
        activity.invalidateOptionsMenu();
        host.settle();
        return menu().findItem(id).isChecked();
    }

    // the row's context-menu entry of that group as onItemContextMenu offers it, or null
    private MenuItem entry(int row, int group) {
        // Builds the context menu the way a long press would, through the row view's
        // createContextMenu; the tests address entries by group id, and a row without that group
        // gives null, as the stream's download entry does.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        rowView(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int group) {
        // Passes the entry straight to the screen's handler; a null entry reaches
        // onContextItemSelected unchanged.
        activity.onContextItemSelected(entry(row, group));
        host.settle();
    }

    // a view of the screen, or of the dialog given
    private View view(int id, Dialog... dialog) {
        // The varargs only make the dialog optional; any dialog after the first is ignored.
        return dialog.length > 0 ? dialog[0].findViewById(id) : activity.findViewById(id);
    }

    private String text(int id, Dialog... dialog) {
        return ((TextView) view(id, dialog)).getText().toString();
    }

    private boolean visible(int id, Dialog... dialog) {
        return view(id, dialog).getVisibility() == View.VISIBLE;
    }

    private String string(int id, Object... args) {
        return activity.getString(id, args);
    }

    private void advance(int ms) {
        // Moves the paused main looper's clock forward and runs every message due within that
        // span, including the screen's delayed blink posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // whether the current time shows, at each of four ticks of the blink
    private Set<Boolean> timeShown() {
        // Four samples 300 ms apart cover 1.2 seconds; a set of two values means the time both
        // showed and hid, while a singleton {true} means it stayed visible.
        Set<Boolean> shown = new HashSet<Boolean>();
        for (int i = 0; i < 4; i++) {
            advance(300);
            shown.add(visible(R.id.time_current));
        }
        return shown;
    }

    @Test
    public void listShowsThePlaylistAndATapPlaysARow() {
        // the entries of the arrays in their order; a remote playlist gives its tracks instead
        String[] titles = activity.getResources().getStringArray(array("titles"));
        String[] types = activity.getResources().getStringArray(array("types"));
        List<String> shown = titles();
        int next = 0;
        int kept = 0;
        for (int i = 0; i < titles.length; i++) {
            if (!TrackType.PLAYLIST.name().equals(types[i])) {
                // Each title is searched only after the previous match, so order is checked as a
                // subsequence; for titles [A, P, B] with P a playlist and shown rows [A, x, y, B],
                // A is found at 0 (next 1), B at 2 within the sublist (next 4), and kept ends at
                // 2.
                int at = shown.subList(next, shown.size()).indexOf(titles[i]);
                assertTrue(titles[i] + " in " + shown, at >= 0);
                next += at + 1;
                kept++;
            }
        }
        // Rows beyond the kept entries can only come from expansion; with the example above, four
        // shown against two kept means the playlist expanded.
        assertEquals(expandable(), shown.size() > kept);

        // Taps the first FILE row, then checks that the player took that row's uri and that the
        // bar shows the player's own now-playing text.
        int file = row(TrackType.FILE);
        click(rowView(file));
        assertTrue(host.player.isPlaying());
        assertEquals(item(file).uri, host.player.getCurrentItem().uri);
        assertEquals(host.player.getNowPlayingText(), text(R.id.track_title));
    }

    @Test
    public void controlsDriveThePlayerAndTheBarFollowsIt() {
        // With nothing chosen yet, play starts from the first row.
        click(R.id.play);
        assertEquals(item(0).uri, host.player.getCurrentItem().uri);
        assertTrue(host.player.isPlaying() && visible(R.id.pause) && !visible(R.id.play));
        assertEquals(host.player.getNowPlayingText(), text(R.id.track_title));
        // The duration is the 10000 ms that Host gives every media source, formatted as the bar
        // formats it.
        assertEquals(TimeFormatter.format(host.player.getDuration()), text(R.id.time_total));
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, and 6000 ms
        // lies within the 10000 ms duration.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 6000, true);
        host.settle();
        // A 100 ms delta allows for the player's clock having moved since the seek.
        assertEquals(6000, host.player.getCurrentPosition(), 100);
        assertEquals(TimeFormatter.format(6000), text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.player.isPaused() && visible(R.id.play) && !visible(R.id.pause));
        // the time blinks while paused; it stops while the screen is away, and starts again when it is back
        assertEquals(2, timeShown().size());
        // Stopping the screen must halt the blink with the time left visible, and restarting must
        // start it again.
        host.stop();
        assertEquals(Collections.singleton(true), timeShown());
        host.restart();
        assertEquals(2, timeShown().size());

        // Next and previous step through the adapter's order, from row 0 to row 1 and back.
        click(R.id.next);
        assertEquals(item(1).uri, host.player.getCurrentItem().uri);
        assertEquals(host.player.getNowPlayingText(), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(item(0).uri, host.player.getCurrentItem().uri);

        // Each indicator both changes the player's mode and announces the new mode in a toast.
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.player.getPlaybackOrder());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
    }

    @Test
    public void optionsMenuSharesRefreshesSetsModesAndStops() {
        click(rowView(row(TrackType.FILE)));
        // The share intent's text must contain the now-playing text of the track just tapped.
        option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(host.player.getNowPlayingText()));

        // refresh, for an expandable playlist only: the spinner turns while the manager expands
        assertEquals(expandable(), menu().findItem(R.id.refresh) != null);
        if (expandable()) {
            List<String> before = titles();
            host.delivered.clear();
            // Called without settling, so the spinning refresh view can be seen before the
            // manager's expansion has run.
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
            host.settle();
            // The expansion reaches the screen's own PlaylistManager as a started service with the
            // EXPAND action.
            assertNotNull(host.started(P + screen.getSimpleName() + ".PlaylistManager.action.EXPAND"));
            assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
            // Refreshing expands the same playlist again, so the rows come back unchanged.
            assertEquals(before, titles());
        }

        // Both modes are set through the menu here, not through the indicators, and the menu must
        // check them afterwards.
        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.player.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getRepeatMode());
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));
        option(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Stop leaves the player stopped and brings back the play button.
        option(R.id.stop);
        assertTrue(host.player.isStopped() && visible(R.id.play));
    }

    @Test
    public void contextMenuShowsInfoSetsTonesSharesAndUsesTheCache() throws Exception {
        int asset = row(TrackType.ASSET);
        int file = row(TrackType.FILE);
        int stream = row(TrackType.STREAM);
        // The FILE row's uri is on the local MediaServer, and the metadata registered for it
        // supplies the artist line.
        String url = item(file).uri;
        // track info of an asset, of a remote file with tags, of a stream with its statistics
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Artist");
        for (int row : new int[] {asset, file, stream}) {
            // Group 6 opens the track info; each iteration closes its dialog with the positive
            // button.
            choose(row, 6);
            Dialog info = ShadowDialog.getLatestDialog();
            // A remote file on a screen that titles by tags may show the tag title, so its title
            // check is skipped; every other row's title must start with the row title.
            assertTrue(info.isShowing() && (row == file && titledByTags || text(R.id.title_text, info).startsWith(item(row).title)));
            assertEquals(item(row).description, text(R.id.description_text, info));
            assertEquals(row == file, visible(R.id.artist_text, info));
            assertEquals(row == stream, visible(R.id.shoutcast_text, info));
            info.findViewById(android.R.id.button1).performClick();
            host.settle();
            assertFalse(info.isShowing());
        }
        // After the loop the latest dialog is the stream's, and its title and statistics come from
        // the local MediaServer's stream.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(text(R.id.title_text, info).contains("Loopback Song"));
        assertTrue(text(R.id.shoutcast_text, info).contains(string(R.string.metadata_bitrate, 128)));
        // cancelling the progress drops the fetch
        activity.onContextItemSelected(entry(stream, 6));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        host.settle();
        // Still the progress dialog: the cancelled fetch opened no info dialog afterwards.
        assertSame(progress, ShadowDialog.getLatestDialog());
        // the progress with nothing to fetch, as after a restore that kept no track, reports failure
        activity.showDialog(3);
        host.settle();
        assertEquals(string(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Group 4 shares the row; its text must contain the row's title.
        choose(file, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertTrue(Intent.ACTION_SEND.equals(share.getAction()) && share.getStringExtra(Intent.EXTRA_TEXT).contains(item(file).title));

        // ringtone: the write-settings screen (request 50), then the storage permission (request 1)
        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With the write-settings op refused, choosing a ringtone has to ask for the permission
        // first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(asset, 1);
        assertEquals(string(R.string.write_settings_permission_request), text(android.R.id.message, ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.intent.getAction()) && settings.requestCode == 50);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Delivered to onActivityResult with request code 50 only after the op is allowed, so the
        // screen moves on to asking for storage.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, matching the permission
        // granted just before.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        // a remote file as notification sound, the permissions held; a stream cannot be an alarm
        choose(file, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        choose(stream, 3);
        assertEquals(string(R.string.unable_to_set_live_stream, string(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // the cache: download, download and play from it, pause, rewind, stop, play, delete
        assertNull(entry(stream, 12));
        // Downloading runs through the services that settle() starts, ending with the file at the
        // cache's own path.
        choose(file, 12);
        File cached = new File(host.cache.getCachePath(url));
        assertTrue(host.cache.isCached(url) && cached.isFile());
        // Playing from the cache must leave the player not streaming, while the current uri stays
        // the remote one.
        choose(file, 11);
        assertTrue(host.player.isPlaying() && !host.player.isStreaming());
        assertEquals(url, host.player.getCurrentItem().uri);
        // Two seconds of playback move the position off zero, so the rewind that follows is seen
        // to reset it.
        advance(2000);
        // Groups 16, 18, 17, 14 and 19 are pause, rewind, stop, play and delete, each asserted on
        // the player or the cache right after.
        choose(file, 16);
        assertTrue(host.player.isPaused());
        choose(file, 18);
        assertEquals(0, host.player.getCurrentPosition());
        choose(file, 17);
        assertTrue(host.player.isStopped());
        choose(file, 14);
        assertTrue(host.player.isPlaying());
        choose(file, 19);
        assertFalse(host.cache.isCached(url) || cached.exists());
        // a download still queued is cancelled through the downloader
        MenuItem download = entry(file, 12);
        MenuItem cancel = entry(file, 13);
        activity.onContextItemSelected(download);
        activity.onContextItemSelected(cancel);
        host.settle();
        // The cancel reaches FileDownloader as a started service whose FROM_URI extra is the
        // file's url.
        assertEquals(url, host.started(P + "FileDownloader.action.CANCEL").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void playlistSavedOnStopAndStateKeptAcrossRecreation() {
        // the info dialog, the list position and the modes survive a recreation
        click(R.id.indicator_shuffle);
        choose(row(TrackType.ASSET), 6);
        String title = text(R.id.title_text, ShadowDialog.getLatestDialog());
        // Scrolling to the end makes the first fully visible row greater than zero, so a restored
        // position can be told apart from a fresh layout.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.settle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // show() must follow recreate, since the old activity and list are gone.
        show(host.recreate());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title, text(R.id.title_text, ShadowDialog.getLatestDialog()));
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        assertTrue(checked(R.id.shuffle_mode_on));
        // an asset's info still being fetched is fetched again, before the playlist is back
        activity.onContextItemSelected(entry(row(TrackType.ASSET), 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        show(host.recreate());
        assertEquals(title, text(R.id.title_text, ShadowDialog.getLatestDialog()));

        // a downloaded file gone from the disk is no longer flagged once the screen starts again
        String url = item(row(TrackType.FILE)).uri;
        // The download completes, and the file is then removed behind the cache's back.
        choose(row(TrackType.FILE), 12);
        assertTrue(new File(host.cache.getCachePath(url)).delete());
        // an expandable playlist is saved on stop, and the next start loads it without expanding
        List<String> rows = titles();
        host.delivered.clear();
        // Stopping the screen triggers the save, which arrives as a SAVE start only for an
        // expandable playlist.
        host.stop();
        String manager = P + screen.getSimpleName() + ".PlaylistManager.action.";
        assertEquals(expandable(), host.started(manager + "SAVE") != null);
        host.delivered.clear();
        // A new screen opened from the start screen must show the same rows without an EXPAND
        // start, drop the deleted file's cached flag and keep shuffle, which the shared player
        // still holds.
        show(host.open(screen));
        assertEquals(rows, titles());
        assertNull(host.started(manager + "EXPAND"));
        assertFalse(host.cache.isCached(url));
        assertTrue(checked(R.id.shuffle_mode_on));
    }

    @Test
    public void aTrackAskedForAtLaunchPlaysOnlyOnce() {
        // Built directly with the AutoPlayTrack extra, not through the start screen, and added to
        // screens so close() ends it too.
        host.screens.add(Robolectric.buildActivity(screen, new Intent(host.app, screen).putExtra("AutoPlayTrack", 1)).setup());
        host.settle();
        show(host.screens.get(host.screens.size() - 1).get());
        assertEquals(item(1).uri, host.player.getCurrentItem().uri);
        // the user's own choice is kept when the screen is recreated
        click(rowView(0));
        show(host.recreate());
        assertEquals(item(0).uri, host.player.getCurrentItem().uri);
        assertTrue(host.player.isPlaying());
    }

    /**
     * Robolectric's ShadowActivity keeps its own table of managed dialogs: it prepares a dialog
     * only when it creates it, and its removeDialog does not dismiss. Activity's own run instead.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow stands over, which the reflector calls into.
         */
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            // @Direct runs Activity's own showDialog, so the dialog is created once and prepared
            // on every show through the activity's callbacks.
            return reflector(DialogCalls.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            // Activity's own removeDialog dismisses the dialog and drops it from the activity's
            // table.
            reflector(DialogCalls.class, real).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DialogCalls {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }

    /**
     * The app's services as Android runs them: the audio and cache services are created and
     * bindService gets their binders; every started service gets onStartCommand, an
     * IntentService's work runs on its worker thread, AsyncTasks on a background executor.
     * settle() runs all that and the main looper until nothing is left.
     */
    static final class Host {
        /**
         * Robolectric's application, whose shadow records startService and bindService calls and
         * hands out the binders set below.
         */
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * AsyncTasks queue here and run only when settle() calls runAll.
         */
        final PausedExecutorService tasks = new PausedExecutorService();
        /**
         * Keyed by the service class name, so each service has one controller until it stops
         * itself and is removed.
         */
        final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
        /**
         * In launch order; the last one is the screen that the helpers below act on.
         */
        final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
        /**
         * Screens already paused and stopped, so close() does not stop them a second time.
         */
        private final List<Activity> stopped = new ArrayList<Activity>();
        // the service starts delivered, for tests to read and clear
        final List<Intent> delivered = new ArrayList<Intent>();
        final AudioService player;
        final AudioCacheService cache;
        /**
         * Counts across all services, so every delivered start gets a fresh id.
         */
        private int startId;

        Host() {
            // AsyncTasks started from here on go to the paused executor rather than running at
            // once.
            ShadowPausedAsyncTask.overrideExecutor(tasks);
            // Every media source reports a duration of 10000 ms and no preparation delay, so
            // playback starts at once and a seek to 6000 ms is in range.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            // Mounted storage lets the cache and the ringtone code write their files.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // the cache index registry is static and would outlive the test's files
            ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
            // Both services are created before any screen binds, so their binders exist when the
            // screens call bindService.
            player = (AudioService) create(AudioService.class);
            cache = (AudioCacheService) create(AudioCacheService.class);
            // the player for any bind intent (the screens bind it with more than one action)
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    player.onBind(new Intent(P + "audio.action.START")));
            Intent cacheIntent = new Intent(app, AudioCacheService.class);
            // The cache binder is tied to this exact intent, with the component and no action.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                    cacheIntent.getComponent(), cache.onBind(cacheIntent));
        }

        private Service create(Class<?> type) {
            @SuppressWarnings("unchecked")
            ServiceController<?> controller = Robolectric.buildService((Class<? extends Service>) type).create();
            services.put(type.getName(), controller);
            if (controller.get() instanceof IntentService) {
                // its work waits on the worker thread until settle() runs it
                shadowOf(worker(controller.get())).pause();
            }
            return controller.get();
        }

        private static Looper worker(Service service) {
            // IntentService keeps its worker looper in this private field.
            return ReflectionHelpers.getField(service, "mServiceLooper");
        }

        // Robolectric lists the screens' bindService calls among the started services
        private static boolean isBind(Intent intent) {
            String type = intent.getComponent().getClassName();
            // A bind is AudioService with the START action, or AudioCacheService with no action;
            // any other intent to either of them is handled as a start and given onStartCommand.
            return type.equals(AudioService.class.getName()) ? (P + "audio.action.START").equals(intent.getAction())
                    : type.equals(AudioCacheService.class.getName()) && intent.getAction() == null;
        }

        // the screen as the start screen launches it, once the app has settled
        Activity open(Class<? extends Activity> type) {
            // The start screen lists screen class names in activity_000_classes, and a tap at the
            // screen's position makes it start that screen.
            StartActivity start = StartActivityTest.launch();
            int position = Arrays.asList(start.getResources().getStringArray(R.array.activity_000_classes)).indexOf(type.getName());
            ((ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, position, position);
            // The start screen's started intent is used to build the screen, so its extras are the
            // ones the app sends.
            screens.add(Robolectric.buildActivity(type, shadowOf(start).getNextStartedActivity()).setup());
            settle();
            return screens.get(screens.size() - 1).get();
        }

        /**
         * Each round idles the main looper, runs queued AsyncTasks, delivers pending starts and
         * runs the IntentService workers; it returns after the first round in which none of these
         * found work, and fails after 100 rounds.
         */
        void settle() {
            for (int round = 0; round < 100; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                // runAll returns how many tasks it ran, so zero means the executor was already
                // empty.
                boolean busy = tasks.runAll() > 0;
                for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                    if (!isBind(intent)) {
                        String type = intent.getComponent().getClassName();
                        // A service started for the first time, such as a downloader or a playlist
                        // manager, is created when its first start arrives.
                        if (!services.containsKey(type)) {
                            try {
                                create(Class.forName(type));
                            } catch (ClassNotFoundException e) {
                                throw new AssertionError(e);
                            }
                        }
                        delivered.add(intent);
                        // Delivered with flags 0 and the next start id, as the system would
                        // deliver it.
                        services.get(type).withIntent(intent).startCommand(0, ++startId);
                        busy = true;
                    }
                }
                for (Iterator<ServiceController<?>> it = services.values().iterator(); it.hasNext(); ) {
                    ServiceController<?> controller = it.next();
                    Service service = controller.get();
                    if (service instanceof IntentService) {
                        if (!shadowOf(worker(service)).isIdle()) {
                            shadowOf(worker(service)).idle();
                            busy = true;
                        }
                        // it stops itself once its work is done
                        if (shadowOf(service).isStoppedBySelf()) {
                            // Destroyed and removed, so a later start creates it afresh.
                            controller.destroy();
                            it.remove();
                        }
                    }
                }
                if (!busy) {
                    return;
                }
            }
            fail("the app does not settle");
        }

        // a delivered start with that action, or null
        Intent started(String action) {
            // The first matching start in delivery order; tests clear delivered first so only the
            // starts they caused can match.
            return delivered.stream().filter(intent -> action.equals(intent.getAction())).findFirst().orElse(null);
        }

        Activity recreate() {
            // Recreates the current screen; the settle lets it rebind and restore before the
            // caller looks at it.
            screens.get(screens.size() - 1).recreate();
            settle();
            return screens.get(screens.size() - 1).get();
        }

        // the screen leaves the foreground, as when the user goes home
        void stop() {
            // Pauses, then stops the current screen, and records it so close() skips stopping it
            // again.
            stopped.add(screens.get(screens.size() - 1).pause().stop().get());
            settle();
        }

        // the stopped screen comes back to the foreground
        void restart() {
            // Restarts, then resumes the current screen, and removes it from the stopped ones.
            stopped.remove(screens.get(screens.size() - 1).restart().resume().get());
            settle();
        }

        void close() {
            // Screens are ended before the services, so they unbind while the services still
            // exist.
            for (ActivityController<?> controller : screens) {
                if (!stopped.contains(controller.get())) {
                    controller.pause().stop();
                }
                controller.destroy();
            }
            for (ServiceController<?> controller : services.values()) {
                controller.destroy();
            }
        }
    }
}
