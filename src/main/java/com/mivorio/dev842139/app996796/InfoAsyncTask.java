/*
 * Requests the server's 7.html page in the background, reads a bounded part of it and splits its
 * status line into counts, status, bitrate and title. onTrackLoaded always runs on the main
 * thread. When the page arrived but could not be read, fail has stored the raw page and an error
 * code, and onError receives them first. A connection failure or an error status gives an empty
 * ShoutcastInfo without onError.
 */
package com.mivorio.dev842139.app996796;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

// Fetches a live stream's SHOUTcast statistics in the background: execute(streamUrl). The status
// page is 7.html at the root of the stream's server; its body is one line:
// current listeners, stream status, peak, max, unique listeners, bitrate, song title.
public class InfoAsyncTask extends AsyncTask<String, Void, ShoutcastInfo> implements Cancelable {
    /**
     * Both methods run on the main thread; onError, when called, comes just before onTrackLoaded.
     */
    public interface TrackLookupListener {
        void onTrackLoaded(ShoutcastInfo info);
        void onError(String html, int errorCode);
    }

    // the page holds no status line
    private static final int NO_STATUS_LINE = -1;
    // the status line's numbers cannot be read
    private static final int BAD_NUMBERS = -3;
    private static final int TIMEOUT_MS = 15000;
    // a server that sends its stream instead of the page is read no further than this
    private static final int MAX_PAGE_BYTES = 16384;

    private final TrackLookupListener listener;
    // set in the background when the page was not a status line
    private String badHtml;
    private int errorCode;

    public InfoAsyncTask(TrackLookupListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            return parse(fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html")));
        } catch (IOException e) {
            // no server, or no page
            return ShoutcastInfo.empty();
        }
    }

    // not called after cancel(true)
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (badHtml != null) {
            listener.onError(badHtml, errorCode);
        }
        listener.onTrackLoaded(info);
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast answers 7.html only to browsers; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The size check runs before each read, so with 4096-byte reads the body can reach
            // 16384 plus up to 4095 more bytes before the loop stops.
            while (body.size() < MAX_PAGE_BYTES && (read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    // For example "<html><body>3,1,7,100,5,128,Song</body></html>".
    private ShoutcastInfo parse(String html) {
        String line = html;
        String lower = html.toLowerCase(Locale.US);
        // Tags are searched in a lower-cased copy so <BODY> matches too; without both tags in
        // order, the whole page is taken as the line.
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        if (start >= 0 && end > start) {
            line = html.substring(start + "<body>".length(), end);
        }
        // the song title is last and may hold commas
        String[] fields = line.trim().split(",", 7);
        // The limit of 7 keeps commas inside the title: "3,1,7,100,5,128,A, B" gives the title "A,
        // B", while a line with fewer than six commas fails.
        if (fields.length < 7) {
            return fail(html, NO_STATUS_LINE);
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return fail(html, BAD_NUMBERS);
        }
        // the title is HTML text: "&amp;" stands for "&"
        ShoutcastInfo info = new ShoutcastInfo(Html.fromHtml(fields[6]).toString().trim());
        info.currentListeners = numbers[0];
        info.status = numbers[1];
        info.peakListeners = numbers[2];
        info.maxListeners = numbers[3];
        info.uniqueListeners = numbers[4];
        info.bitrate = numbers[5];
        return info;
    }

    /**
     * Stores the page and code for onPostExecute, which reads them on the main thread after
     * doInBackground returns.
     */
    private ShoutcastInfo fail(String html, int code) {
        badHtml = html;
        errorCode = code;
        return ShoutcastInfo.empty();
    }
}
