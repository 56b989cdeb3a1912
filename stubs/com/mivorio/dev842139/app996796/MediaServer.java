// Stand-in for the web servers the playlists name (remote audio files, M3U playlists, a live
// Shoutcast stream and its 7.html statistics page), which cannot be reached here. It runs on the
// JVM, on loopback, for tries and tests; it is never started by the app itself.
package com.mivorio.dev842139.app996796;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaServer {
    // the one place the port is set; the playlists' remote entries name http://localhost:8765/
    public static final int PORT = Integer.getInteger("mediaServer.port", 8765);
    // the folder served when none is given
    public static final String FOLDER = "stubs/media";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Serves the files of folder at their paths, /stream as a never-ending loop of
     * folder/stream.mp3, and /7.html as a SHOUTcast status line made of statusLine (current
     * listeners, stream status, peak, max, unique listeners, bitrate, song title).
     */
    public MediaServer(final File folder, int port, final String statusLine) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String path = exchange.getRequestURI().getPath();
                    // Every request gets the same fixed status line, whatever is playing, where a
                    // real Shoutcast server reports its current listeners and song.
                    if (path.equals("/7.html")) {
                        send(exchange, 200, "text/html", ("<html><body>" + statusLine + "</body></html>").getBytes("UTF-8"));
                    } else if (path.equals("/stream")) {
                        stream(exchange, Files.readAllBytes(new File(folder, "stream.mp3").toPath()));
                    } else {
                        File file = new File(folder, path);
                        if (path.contains("..") || !file.isFile()) {
                            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
                        } else {
                            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                        }
                    }
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    // a live stream: the same audio over and over until the client goes away
    private static void stream(HttpExchange exchange, byte[] audio) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Loopback stream");
        // Icy-MetaData request headers are ignored and no icy-metaint is sent, so song titles
        // never come inside the audio the way a Shoutcast server sends them to clients that ask.
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (true) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException clientGone) {
            // the player stopped listening
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    // java -cp target/classes com.mivorio.dev842139.app996796.MediaServer [folder] ["status line"]
    public static void main(String[] args) throws IOException {
        String folder = args.length > 0 ? args[0] : FOLDER;
        String status = args.length > 1 ? args[1] : "3,1,7,100,5,128,Loopback Song";
        new MediaServer(new File(folder), PORT, status).start();
        System.out.println("serving " + folder + " on http://localhost:" + PORT + "/");
    }
}
