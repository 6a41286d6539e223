/*
 * Stand-in for the remote radio and podcast servers the playlists point at: a SHOUTcast-style
 * live MP3 stream (/stream), its status line (/7.html), a podcast RSS feed (/feed.xml) and the
 * feed's episode files (/episodes/episode1.mp3, /episodes/episode2.mp3), on localhost only.
 * Run: java stubs/server/StubServer.java [port]   (port 8000 by default)
 * Tests call StubServer.start(8000). The episode files are read from stubs/server/episodes under
 * the working directory.
 */
package com.selratia.ensay.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;

public class StubServer {

    private static final String STATUS_LINE = "12,1,30,100,8,32,Stub Artist - Stub Song";

    /** How many times the stream repeats the frames of episode 1 (about two minutes). */
    private static final int STREAM_REPEATS = 60;

    private static HttpServer server;

    /** Starts the server on localhost; returns quietly if it runs already or the port is taken. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        HttpServer s;
        try {
            s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            // Another StubServer (a test JVM or `java stubs/server/StubServer.java`) serves it.
            return;
        }
        s.createContext("/", StubServer::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        start(port);
        System.out.println("Stub server on http://localhost:" + port + "/ (Ctrl-C stops it)");
        // The server's dispatcher thread keeps the JVM running.
    }

    private static Path episodes() {
        return Paths.get("stubs/server/episodes");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                // Real SHOUTcast servers fill this comma-separated line with live counts and the
                // current song; the stub always returns the same fixed line.
                send(ex, 200, "text/html",
                        ("<html><body>" + STATUS_LINE + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/feed.xml")) {
                send(ex, 200, "application/rss+xml", feed(ex.getLocalAddress().getPort()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/episodes/episode1.mp3") || path.equals("/episodes/episode2.mp3")) {
                send(ex, 200, "audio/mpeg", Files.readAllBytes(episodes().resolve(path.substring(10))));
            } else {
                send(ex, 404, "text/plain", "Not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** A live stream: the MP3 frames of episode 1 (its ID3 tag left out), repeated, no length. */
    private static void stream(HttpExchange ex) throws IOException {
        byte[] file = Files.readAllBytes(episodes().resolve("episode1.mp3"));
        int tag = file.length > 10 && file[0] == 'I' && file[1] == 'D' && file[2] == '3'
                ? 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | file[9] & 0x7f)
                : 0;
        byte[] frames = Arrays.copyOfRange(file, tag, file.length);
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // A length of 0 makes the response chunked with no end announced, but the stub still ends
        // it after STREAM_REPEATS copies; a real live stream keeps sending until the listener
        // disconnects.
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            for (int i = 0; i < STREAM_REPEATS; i++) {
                out.write(frames);
            }
        } catch (IOException e) {
            // The listener hung up.
        }
    }

    private static String feed(int port) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Stub Podcast</title>\n")
                .append("<link>http://localhost:").append(port).append("/</link>\n")
                .append("<description>Episodes served by the local stub server</description>\n");
        String[] titles = {"Stub Episode One", "Stub Episode Two"};
        String[] descriptions = {"The first stub episode", "The second stub episode"};
        for (int i = 0; i < 2; i++) {
            String name = "episode" + (i + 1) + ".mp3";
            sb.append("<item>\n<title>").append(titles[i]).append("</title>\n")
                    .append("<description>").append(descriptions[i]).append("</description>\n")
                    .append("<enclosure url=\"http://localhost:").append(port).append("/episodes/").append(name)
                    .append("\" type=\"audio/mpeg\" length=\"").append(Files.size(episodes().resolve(name)))
                    .append("\"/>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }
}
