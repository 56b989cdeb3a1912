/*
 * Checks that SetRingtoneService turns an audio item into the device's default sound for a given
 * type. The stored sound must match the source byte for byte, carry only that type's flag, and be
 * followed by a RINGTONE_SET broadcast; a missing source broadcasts ERROR and leaves the default
 * as it was. Each test calls the service's handler directly on the test thread and drains the main
 * looper so the local broadcast is recorded.
 */
package com.mivorio.dev842139.app996796;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extras and broadcast actions.
     */
    private static final String P = "com.mivorio.dev842139.app996796.SetRingtoneService.";
    /**
     * Asset folder holding dawn.ogg; the remote test serves the same folder's source directory, so
     * both paths deliver identical bytes.
     */
    private static final String FOLDER = "Audio553812/playlist_1";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects action names in arrival order; tests clear it when they call setTone more than
     * once.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    // starts the service with the intent the screens send and returns the broadcasts made so far
    private List<String> setTone(String uri, int type) {
        AudioItem item = new AudioItem();
        item.title = "Tone";
        item.uri = uri;
        // An http uri is treated as a remote file; anything else is treated as an asset under
        // FOLDER.
        item.trackType = uri.startsWith("http") ? TrackType.FILE : TrackType.ASSET;
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // The service is built with the intent, but its handler is called directly, so the work is
        // done before this returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the shared list itself, so earlier broadcasts remain unless a test clears it.
        return broadcasts;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads until read returns -1, writing each chunk only up to the count it actually read.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsAnAssetAsRingtoneNotificationSoundAndAlarm() throws IOException {
        ContentResolver resolver = context.getContentResolver();
        byte[] asset = read(context.getAssets().open(FOLDER + "/dawn.ogg"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Flags line up with types by index: setting type i must leave flag i at 1 and the other
        // two flags at 0.
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            broadcasts.clear();
            assertEquals(P + "RINGTONE_SET", setTone("dawn.ogg", types[i]).get(0));
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            Cursor row = resolver.query(tone, null, null, null, null);
            row.moveToFirst();
            for (String flag : flags) {
                assertEquals(flag, flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndex(flag)));
            }
            row.close();
            // The stored sound must be the asset, byte for byte.
            assertArrayEquals(asset, read(resolver.openInputStream(tone)));
        }
    }

    @Test
    public void downloadsARemoteTrack() throws IOException {
        // Serves the source asset folder over MediaServer.PORT, so the download returns the same
        // bytes as the asset.
        MediaServer server = new MediaServer(new File("src/main/assets/" + FOLDER), MediaServer.PORT, "");
        server.start();
        try {
            String url = "http://localhost:" + MediaServer.PORT + "/";
            assertEquals(P + "RINGTONE_SET", setTone(url + "dawn.ogg", RingtoneManager.TYPE_NOTIFICATION).get(0));
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            assertArrayEquals(read(context.getAssets().open(FOLDER + "/dawn.ogg")),
                    read(context.getContentResolver().openInputStream(tone)));

            broadcasts.clear();
            assertEquals(P + "ERROR", setTone(url + "missing.ogg", RingtoneManager.TYPE_NOTIFICATION).get(0));
            // The failed download leaves the notification default from the successful set
            // unchanged.
            assertEquals(tone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMissingSourceGivesError() {
        assertEquals(P + "ERROR", setTone("missing.ogg", RingtoneManager.TYPE_ALARM).get(0));
        // No alarm was set earlier in this test, so after the failure the default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
