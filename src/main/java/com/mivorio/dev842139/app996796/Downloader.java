/*
 * Streams one URL's body through a buffer into a part file, which is renamed into place only after
 * the whole body has arrived. A ProgressListener sets the buffer size, learns the length when the
 * server sends one, and is polled after each chunk for a cancel. Every path that does not reach
 * the rename deletes the part file in the finally block.
 */
package com.mivorio.dev842139.app996796;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

// the HTTP download of one file, used by FileDownloader
public final class Downloader {
    /**
     * All calls run on the downloading thread in this order: setTotalBytes at most once, then
     * getBufferSize once, then onProgress after each chunk.
     */
    public interface ProgressListener {
        int getBufferSize();

        // returns true when the download is cancelled
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Writes to file + ".part" and renames it to file once complete, so a failed or cancelled
     * download leaves nothing at file. A cancel returns normally; the caller knows it cancelled.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, fails before anything is written.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" is matched as
                // "audio/mpeg".
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException("Unacceptable content type " + type + ": " + fromUri);
                }
            }
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                listener.setTotalBytes(Long.parseLong(length.trim()));
            }
            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                int filled;
                do {
                    // fill a whole chunk (or reach the end) before reporting progress
                    filled = 0;
                    int n;
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) > 0) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    total += filled;
                    // Each report carries the running total: with an 8192-byte buffer, 20000 bytes
                    // report 8192, 16384 and 20000, and the short last chunk ends the loop; a body
                    // of exactly 16384 bytes ends with an empty chunk that reports 16384 again.
                    if (listener.onProgress(total)) {
                        // Returning here skips the rename, so complete stays false and the partial
                        // file is removed.
                        return;
                    }
                } while (filled == buffer.length);
            } finally {
                out.close();
                in.close();
            }
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }
}
