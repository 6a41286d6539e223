/*
 * Runs each download request on the service's single worker thread: it checks the HTTP status and
 * content type, streams the body into a ".part" file next to the target, and renames that file
 * into place only when the copy ends. Cancel requests are not queued work; onStartCommand records
 * them in cancelTimes at once, and the worker reads that map between chunks. Every outcome goes
 * out as a local broadcast named BROADCAST plus the result name.
 */
package com.selratia.ensay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR over LocalBroadcastManager. Each report carries the
 * request's extras. A response whose type the ACCEPT_HEADER does not accept, or that is listed in
 * UNACCEPTABLE_MIME_TYPES, is refused.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "com.selratia.ensay.FileDownloader.broadcast.";

    /** The time of the last cancel for each URI; a download started no later than it stops. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here, on the main thread, since the queue would hold it until the
        // download it stops has ended.
        if ("com.selratia.ensay.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Entries are never removed, so a later download of the same URI whose timestamp is
            // not above the recorded cancel time also stops; a missing TIMESTAMP counts as 0.
            this.cancelTimes.put(intent.getStringExtra("com.selratia.ensay.extra.FROM_URI"),
                    intent.getLongExtra("com.selratia.ensay.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every intent with an action, the cancel already recorded in onStartCommand among them,
        // is dropped here; only intents without an action are download requests.
        if (intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.selratia.ensay.extra.FROM_URI");
        long timestamp = intent.getLongExtra("com.selratia.ensay.extra.TIMESTAMP", 0);
        String accept = intent.getStringExtra("com.selratia.ensay.extra.ACCEPT_HEADER");
        File file = new File(intent.getStringExtra("com.selratia.ensay.extra.TO_PATH"));
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success; any other code ends in ERROR with text such as "404 Not
            // Found", and nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                sendError(intent, connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (!isAcceptable(type, accept, intent.getStringArrayListExtra("com.selratia.ensay.extra.UNACCEPTABLE_MIME_TYPES"))) {
                sendError(intent, "Refused type " + type);
                return;
            }
            send(result("DOWNLOADING", intent));
            // getContentLength() gives -1 for an unknown length, which becomes 0, so receivers see
            // TOTAL_BYTES 0 when the size is unknown.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // The cancel check runs after a read returns and before its bytes are written,
                    // so a read that blocks on the network delays the cancel until it returns.
                    Long cancelTime = this.cancelTimes.get(fromUri);
                    if (cancelTime != null && cancelTime >= timestamp) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Progress is reported every 64 KB.
                    if (done - reported >= 65536) {
                        // With full 16384-byte reads, done reaches 65536 on the fourth read, which
                        // sends PROGRESS and sets reported; the next one goes out at 131072. A
                        // body shorter than 64 KB sends no PROGRESS.
                        send(result("PROGRESS", intent)
                                .putExtra("com.selratia.ensay.extra.PROGRESS_BYTES", done)
                                .putExtra("com.selratia.ensay.extra.TOTAL_BYTES", total));
                        reported = done;
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(result("CANCELLED", intent));
            } else if (part.renameTo(file)) {
                send(result("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // Any IOException from connecting, reading or writing ends here; the delete returns
            // false harmlessly when no part file was made.
            part.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A missing type is accepted. Accept is a list of types such as "audio/*" or "audio/mpeg";
     * a missing one accepts all.
     */
    static boolean isAcceptable(String type, String accept, List<String> unacceptable) {
        if (type == null) {
            return true;
        }
        // Parameters after ";" are dropped and case is ignored, so "Audio/MPEG; charset=x" becomes
        // "audio/mpeg". The unacceptable list is checked first and matched exactly, so its entries
        // must be lowercase with no parameters.
        type = type.split(";")[0].trim().toLowerCase();
        if (unacceptable != null && unacceptable.contains(type)) {
            return false;
        }
        if (accept == null) {
            return true;
        }
        for (String range : accept.split(",")) {
            range = range.split(";")[0].trim().toLowerCase();
            if (range.equals("*/*") || range.equals(type)
                    || (range.endsWith("/*") && type.startsWith(range.substring(0, range.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    private static Intent result(String name, Intent request) {
        // putExtras copies every request extra, so each broadcast carries FROM_URI, TO_PATH and
        // TIMESTAMP, and receivers can match it to its request.
        return new Intent(BROADCAST + name).putExtras(request);
    }

    private void sendError(Intent request, String message) {
        send(result("ERROR", request).putExtra("com.selratia.ensay.extra.ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
