/*
 * Fetches a SHOUTcast status page on a worker thread and hands the parsed status to a listener on
 * the main thread. doInBackground builds the page URL from the stream URL, checks the HTTP status,
 * reads the body with read and turns it into a DownloadResult with parse. Each failure path
 * records an error code in errorCode. onPostExecute reads that code after the background work,
 * which AsyncTask makes visible across threads.
 */
package com.selratia.ensay;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's SHOUTcast status page: the stream URL's directory + "7.html", whose
 * body is "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG". Executed with the stream URL. On the
 * main thread it reports a failure through onError(url, code) and then always calls onResult,
 * with DownloadResult.empty() when there is no status.
 */
public class MetadataFetchTask extends ProgressTask<String, DownloadResult> {

    /** The stream has no status page (an HTTP error or an unusable URL). */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached or the page not read; another try may work. */
    static final int ERROR_IO = -2;
    /** The page is not a SHOUTcast status line. */
    static final int ERROR_BAD_STATUS = -3;

    /**
     * DOTALL lets the body span several lines, and CASE_INSENSITIVE also matches <BODY>. The
     * greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MS = 15000;

    public interface ResultListener {
        void onResult(DownloadResult result);

        void onError(String url, int code);
    }

    private final ResultListener listener;
    private String url;
    /**
     * Stays 0 on success, and any nonzero value makes onPostExecute call onError. An AsyncTask
     * executes only once, so the field never needs resetting.
     */
    private int errorCode;

    public MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        this.url = params[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(this.url), "7.html").openConnection();
            // SHOUTcast v1 servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // A connect or read that exceeds 15 s throws SocketTimeoutException, an IOException,
            // so it ends as ERROR_IO.
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    this.errorCode = ERROR_NO_STATUS_PAGE;
                    return DownloadResult.empty();
                }
                DownloadResult result = parse(read(connection.getInputStream()));
                if (result == null) {
                    this.errorCode = ERROR_BAD_STATUS;
                    return DownloadResult.empty();
                }
                return result;
            } finally {
                // Runs on both early returns as well as when an exception is thrown.
                connection.disconnect();
            }
        } catch (IllegalArgumentException | MalformedURLException e) {
            this.errorCode = ERROR_NO_STATUS_PAGE;
        } catch (IOException e) {
            this.errorCode = ERROR_IO;
        }
        // Only reached through the two catch blocks, after errorCode is set.
        return DownloadResult.empty();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // onError comes before onResult, so the listener has the code when the empty result
        // arrives.
        if (this.errorCode != 0) {
            this.listener.onError(this.url, this.errorCode);
        }
        this.listener.onResult(result);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The status line in the page's body, or null when the page holds none.
     */
    static DownloadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title may itself hold commas.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Fields reach the constructor in the order STATUS, CURRENT, UNIQUE, PEAK, MAX,
            // BITRATE, SONG rather than in page order. A non-numeric field turns the whole line
            // into null.
            return new DownloadResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
