/*
 * Fetches each requested URL on the IntentService worker thread with HttpURLConnection, writing to
 * a ".part" file beside the target and renaming it into place only after the body has fully
 * arrived. Every outcome is sent as a broadcast limited to this package, carrying FROM_URI and
 * TO_PATH. Cancelling works through state shared between the main thread and the worker: the
 * synchronized cancelled set, plus the volatile currentUri and currentConnection that describe the
 * running download. Intents are handled one at a time in arrival order, so a cancel for a URL that
 * is still queued ends that request as CANCELLED before any connection is opened.
 */
package com.mivorio.dev711926.app762197;

import android.app.IntentService;
import android.content.Intent;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per start intent (no action) into TO_PATH, one after another, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The CANCEL action is seen in onStartCommand,
 * while a download may be running: it marks the URL, and the running download polls the mark.
 */
public class FileDownloader extends IntentService {
    /**
     * Extras are this prefix plus a name, such as EXTRA + "FROM_URI". Status actions are BROADCAST
     * plus the outcome, such as BROADCAST + "DOWNLOADED".
     */
    private static final String EXTRA = "com.mivorio.dev711926.app762197.extra.";
    private static final String BROADCAST = "com.mivorio.dev711926.app762197.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.mivorio.dev711926.app762197.FileDownloader.action.CANCEL";

    // URLs cancelled by CANCEL intents that the worker has not reached yet
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    // the running download, so that a cancel can close its connection
    private volatile String currentUri;
    private volatile HttpURLConnection currentConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is handled here on the main thread because the worker stays busy with the
        // running download and would reach the queued cancel intent only afterwards.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA + "FROM_URI");
            if (from != null) {
                cancelled.add(from);
                // The field is copied into a local because the worker can set it to null at any
                // moment. The currentUri check stops a cancel for a different URL from closing the
                // running one.
                final HttpURLConnection connection = currentConnection;
                if (connection != null && from.equals(currentUri)) {
                    // closing the socket ends a blocked read; not on the main thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connection.disconnect();
                        }
                    }).start();
                }
            }
        }
        // The cancel intent is queued too: the worker clears the mark once it reaches it, so
        // later downloads of the same URL are not cancelled, and the service still stops.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (from != null) {
                cancelled.remove(from);
            }
            return;
        }
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing or empty source or target ends with ERROR, and the broadcast may then carry
        // null values.
        if (from == null || from.length() == 0 || to == null || to.length() == 0) {
            broadcastError(from, to, "Nothing to download");
            return;
        }
        // This catches a cancel that arrived while this request was still waiting in the queue.
        if (cancelled.contains(from)) {
            broadcast("CANCELLED", from, to);
            return;
        }
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        File destination = new File(to);
        // Without OVERWRITE, a file that already exists counts as done, and DOWNLOADED is sent
        // with no DOWNLOADING before it.
        if (destination.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            // the file is already there and may not be replaced
            broadcastDownloaded(from, to, autoplay);
            return;
        }
        broadcast("DOWNLOADING", from, to);
        download(from, to, destination, autoplay, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"));
    }

    private void download(String from, String to, File destination, boolean autoplay, String accept,
                          ArrayList<String> unacceptable) {
        // For example, "/x/a.mp3" is written as "/x/a.mp3.part", so an unfinished file never sits
        // at the destination path.
        File temp = new File(to + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // These are published before getResponseCode, which opens the connection and may
            // block, so a cancel can already close the connection while it is still connecting.
            currentUri = from;
            currentConnection = connection;
            int code = connection.getResponseCode();
            // Only 2xx codes pass. A 404 with the message "Not Found" is reported as "HTTP 404 Not
            // Found".
            if (code < 200 || code >= 300) {
                broadcastError(from, to, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // Parameters after ';' are dropped and the case is ignored, so "Audio/MPEG;
                // charset=x" becomes "audio/mpeg" and matches a refused entry " audio/mpeg ".
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String refused : unacceptable) {
                    if (refused != null && mime.equals(refused.trim().toLowerCase(Locale.US))) {
                        broadcastError(from, to, "Unacceptable content type " + mime);
                        return;
                    }
                }
            }
            File dir = destination.getParentFile();
            if (dir != null) {
                // The result of mkdirs is not checked. If the folder is missing, FileOutputStream
                // throws, and the download ends as ERROR.
                dir.mkdirs();
            }
            in = connection.getInputStream();
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                // The check runs after each read, so at most one more buffer of up to 8192 bytes
                // is read after a cancel. A read that blocks is ended by the disconnect from
                // onStartCommand.
                if (cancelled.contains(from)) {
                    break;
                }
                out.write(buffer, 0, n);
            }
            // Closing here makes the file complete before the rename. Setting out to null keeps
            // finally from closing it a second time.
            out.close();
            out = null;
            // The check is repeated because the loop also ends normally at end of stream.
            if (cancelled.contains(from)) {
                temp.delete();
                broadcast("CANCELLED", from, to);
                return;
            }
            // The old file is removed first because renameTo may not replace an existing file.
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Unable to replace " + to);
            }
            if (!temp.renameTo(destination)) {
                throw new IOException("Unable to write " + to);
            }
            broadcastDownloaded(from, to, autoplay);
        } catch (IOException | RuntimeException e) {
            // When a cancel closes the connection, the exception lands here, and the cancelled
            // mark turns it into CANCELLED instead of ERROR.
            temp.delete();
            if (cancelled.contains(from)) {
                broadcast("CANCELLED", from, to);
            } else {
                broadcastError(from, to, e.toString());
            }
        } finally {
            // Clearing these first means a later cancel finds no connection to close.
            currentConnection = null;
            currentUri = null;
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private Intent status(String what, String from, String to) {
        // The action is the outcome name added to BROADCAST, for example BROADCAST + "CANCELLED".
        Intent status = new Intent(BROADCAST + what);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService registers its receiver as not exported
        status.setPackage(getPackageName());
        status.putExtra(EXTRA + "FROM_URI", from);
        status.putExtra(EXTRA + "TO_PATH", to);
        return status;
    }

    private void broadcast(String what, String from, String to) {
        sendBroadcast(status(what, from, to));
    }

    private void broadcastDownloaded(String from, String to, boolean autoplay) {
        // Only DOWNLOADED carries AUTOPLAY, passed on unchanged from the request.
        Intent status = status("DOWNLOADED", from, to);
        status.putExtra(EXTRA + "AUTOPLAY", autoplay);
        sendBroadcast(status);
    }

    private void broadcastError(String from, String to, String message) {
        Intent status = status("ERROR", from, to);
        status.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(status);
    }
}
