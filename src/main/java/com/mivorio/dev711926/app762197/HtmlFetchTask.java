package com.mivorio.dev711926.app762197;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the listener figures of a live stream from its SHOUTcast v1 server: the status page
 * scheme://host:port/7.html, whose body is "current,status,peak,max,unique,bitrate,songtitle".
 * The page is asked for with a browser User-Agent; to any other client the server sends the
 * audio stream instead.
 */
public class HtmlFetchTask extends AsyncTask<String, Void, ShoutcastInfo> implements Loadable {

    public interface Callback {
        /** url is the stream url given to execute(). */
        void onError(String url, int code);

        void onShoutcastInfo(ShoutcastInfo info);
    }

    /** The page was read but its status line could not be parsed. */
    static final int ERROR_UNPARSABLE = -1;
    /** The page could not be read (network, timeout, server error); worth trying again later. */
    static final int ERROR_IO = -2;
    /** Bad stream url, or the answer is not a status page (audio, other content, no status line). */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /**
     * Used for the connect and for each read, so a full read can take longer than 10 s.
     */
    private static final int TIMEOUT_MS = 10000;

    private Callback callback;
    /**
     * Written in doInBackground and read in onPostExecute, which run on different threads.
     */
    private volatile String url;
    private volatile int errorCode;

    public HtmlFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        // A missing url is passed on as null; statusPageUrl turns it into ERROR_NOT_STATUS_PAGE.
        url = params != null && params.length > 0 ? params[0] : null;
        try {
            return parseStatusPage(fetch(statusPageUrl(url)));
        } catch (StatusPageException e) {
            errorCode = e.code;
        } catch (IOException e) {
            errorCode = ERROR_IO;
        } catch (RuntimeException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        Callback cb = callback;
        if (isCancelled() || cb == null) {
            return;
        }
        if (info == null) {
            // Errors are reported first; the result callback still closes the progress dialog.
            cb.onError(url, errorCode);
            cb.onShoutcastInfo(ShoutcastInfo.empty());
        } else {
            cb.onShoutcastInfo(info);
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task drops the callback so that it neither keeps nor calls the screen.
        callback = null;
    }

    /** scheme://host:port/7.html for an http(s) stream url. */
    static URL statusPageUrl(String streamUrl) throws StatusPageException {
        if (streamUrl == null || streamUrl.length() == 0) {
            throw new StatusPageException(ERROR_NOT_STATUS_PAGE);
        }
        try {
            URL stream = new URL(streamUrl);
            String protocol = stream.getProtocol().toLowerCase(Locale.US);
            String host = stream.getHost();
            if (!("http".equals(protocol) || "https".equals(protocol)) || host == null || host.length() == 0) {
                throw new StatusPageException(ERROR_NOT_STATUS_PAGE);
            }
            return new URL(protocol, host, stream.getPort(), "/7.html");
        } catch (MalformedURLException e) {
            throw new StatusPageException(ERROR_NOT_STATUS_PAGE);
        }
    }

    private static String fetch(URL pageUrl) throws IOException, StatusPageException {
        HttpURLConnection connection = (HttpURLConnection) pageUrl.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "text/html");
            int code = connection.getResponseCode();
            // A 4xx answer will not change on retry, so it is final. Every other code but 200
            // counts as a passing IO error.
            if (code >= 400 && code < 500) {
                throw new StatusPageException(ERROR_NOT_STATUS_PAGE);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String contentType = connection.getContentType();
            // A missing content type is let through, and the parse decides.
            if (contentType != null && contentType.length() > 0
                    && !contentType.toLowerCase(Locale.US).startsWith("text/")) {
                // e.g. audio/mpeg: the server sent the stream, not the page.
                throw new StatusPageException(ERROR_NOT_STATUS_PAGE);
            }
            InputStream in = connection.getInputStream();
            try {
                Reader reader = new InputStreamReader(in, "UTF-8");
                StringBuilder page = new StringBuilder();
                char[] buffer = new char[2048];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, n);
                }
                return page.toString();
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses a /7.html page. Throws with ERROR_NOT_STATUS_PAGE when the body has no seven-field
     * status line, and with ERROR_UNPARSABLE when its numeric fields are not numbers.
     */
    static ShoutcastInfo parseStatusPage(String page) throws StatusPageException {
        String text = bodyText(page);
        // The song title may itself contain commas, so it takes the rest of the line.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            throw new StatusPageException(ERROR_NOT_STATUS_PAGE);
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Spaces around numbers are allowed. An empty or non-numeric field gives
                // ERROR_UNPARSABLE.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new StatusPageException(ERROR_UNPARSABLE);
        }
        return new ShoutcastInfo(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6].trim());
    }

    /** The text of the page's body: tags removed, trimmed. */
    static String bodyText(String page) {
        if (page == null) {
            return "";
        }
        String body = page;
        // Searching the lower-cased copy finds "<BODY" as well.
        String lower = page.toLowerCase(Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            int open = lower.indexOf('>', start);
            // A "<body" without a closing '>' leaves no text, so the parse reports no status page.
            body = open >= 0 ? page.substring(open + 1) : "";
            // Recomputed so that the "</body" search indexes into the cut body.
            lower = body.toLowerCase(Locale.US);
        }
        int end = lower.indexOf("</body");
        if (end >= 0) {
            body = body.substring(0, end);
        }
        // (?s) lets a tag span lines. "<html><body>1,1,5,50,3,128,Title</body></html>" gives
        // "1,1,5,50,3,128,Title".
        return body.replaceAll("(?s)<[^>]*>", "").trim();
    }

    /** A failure with one of the error codes above. */
    static final class StatusPageException extends Exception {
        final int code;

        StatusPageException(int code) {
            super("Status page error " + code);
            this.code = code;
        }
    }
}
