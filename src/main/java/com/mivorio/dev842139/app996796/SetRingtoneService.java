/*
 * onHandleIntent reads the item, the asset folder and a RingtoneManager type from the intent.
 * setTone maps the type to a shared folder and a MediaStore flag, derives a file name, title and
 * MIME type, and opens the source stream. The stream goes to insertMedia on Android 10 and later,
 * or to insertFile before that, and both of these copy through copy. The Uri they return becomes
 * the system default for the type. Every intent, even a null one, ends in exactly one broadcast.
 */
package com.mivorio.dev842139.app996796;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies an asset or a remote track into shared storage, adds it to MediaStore as a ringtone,
 * notification sound or alarm, makes it the default of that type and reports RINGTONE_SET or
 * ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.mivorio.dev842139.app996796.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays false for a null intent, a null item or an IOException, so each of those is
        // reported as ERROR.
        boolean done = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // The default -1 matches no RingtoneManager type, so a missing extra makes setTone
            // return false.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            try {
                done = item != null && setTone(item, folder, type);
            } catch (IOException e) {
                // Only setTone throws IOException here, and it runs only with a non-null item, so
                // item.uri can be read.
                Log.w(TAG, "Could not copy " + item.uri, e);
            }
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Receivers need CATEGORY_DEFAULT in their filter, because every category of an intent
        // must appear in a filter for the intent to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setTone(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        // The type picks both the shared folder and the MediaStore boolean column; any other value
        // returns false before a stream is opened.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }
        // Only assets and remote items have a source this method can open; other items, and a null
        // uri, give false.
        if (item.uri == null || !(item.isAsset() || item.isRemote())) {
            return false;
        }
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        // The extension after the last dot is lower-cased for the lookup, so Tone.MP3 is looked up
        // as mp3; no dot or an unknown extension leaves MIME_TYPE out of the row.
        int dot = name.lastIndexOf('.');
        String mimeType = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(flag, true);

        // the asset folder/uri (uri alone when there is no folder), or the downloaded URL
        InputStream in = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : new URL(item.uri).openStream();
        // The insert method takes over the stream and hands it to copy to close; insertMedia
        // closes it itself when MediaStore returns no row.
        Uri toneUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? insertMedia(in, name, directory, values)
                : insertFile(in, name, directory, values);
        // A null Uri means no row was created, so the current default is left unchanged.
        if (toneUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, toneUri);
        return true;
    }

    // Android 10+: MediaStore makes the file under directory and the copy is written through it
    private Uri insertMedia(InputStream in, String name, String directory, ContentValues values) throws IOException {
        ContentResolver resolver = getContentResolver();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        // IS_PENDING 1 keeps the new row hidden from other apps while its bytes are still being
        // written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            in.close();
            return null;
        }
        try {
            copy(in, resolver.openOutputStream(uri));
        } catch (IOException e) {
            // On a failed copy the half-written row is removed and the exception rethrown, so
            // onHandleIntent broadcasts ERROR.
            resolver.delete(uri, null, null);
            throw e;
        }
        // The values are cleared so the update changes only IS_PENDING, setting it to 0, which
        // publishes the finished file.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    // before Android 10: the copy goes into the public directory and MediaStore gets its path
    private Uri insertFile(InputStream in, String name, String directory, ContentValues values) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is not checked; a missing folder shows up as an IOException when the
        // file is opened below.
        dir.mkdirs();
        // A file of the same name already in that folder is overwritten.
        File file = new File(dir, name);
        try {
            copy(in, new FileOutputStream(file));
        } catch (IOException e) {
            // A failed copy, including failing to open the file, deletes the partial file and
            // rethrows so the caller reports ERROR.
            file.delete();
            throw e;
        }
        String path = file.getAbsolutePath();
        // The path decides whether the internal or the external audio table is used.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // the path is unique in MediaStore: a tone set before from the same file is replaced
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        values.put(MediaStore.MediaColumns.DATA, path);
        return getContentResolver().insert(contentUri, values);
    }

    // copies and closes both streams
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream, so an empty
            // source writes nothing.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
