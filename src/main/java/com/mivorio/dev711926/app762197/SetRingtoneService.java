/*
 * Makes a track a system default sound. onHandleIntent runs every step in order: it checks the
 * item, gets the public folder from directoryFor, names the file with fileName, fills it from the
 * app's assets or through download, settles the MIME type, then calls addToMediaStore and
 * RingtoneManager. Any IOException or RuntimeException along the way only switches the action to
 * ERROR, so each non-null intent ends in one broadcast that carries its item and type back. As an
 * IntentService it takes intents one at a time on a worker thread, so the network and file work
 * stays off the main thread.
 */
package com.mivorio.dev711926.app762197;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies its audio (a
 * bundled asset or a remote http file) into the matching public folder, adds the copy to the
 * media store and sets it as the default for the type. The result is broadcast as RINGTONE_SET
 * or ERROR (category DEFAULT).
 */
public class SetRingtoneService extends IntentService {
    /**
     * Each extra and action name starts with this class's full name, so other components' names
     * cannot clash with them.
     */
    private static final String PREFIX = "com.mivorio.dev711926.app762197.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Serves as both the connect and the read timeout: waiting 15 s for a connection, or for the
     * next data during a read, fails the download with an IOException.
     */
    private static final int TIMEOUT_MS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent holds nothing to act on, so no broadcast is sent for it.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // -1 matches no RingtoneManager type, so an intent without a type fails in directoryFor
        // and is reported as ERROR.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        // This starts as success and only the catch below changes it.
        String action = ACTION_RINGTONE_SET;
        try {
            // An empty url is refused here because both the asset path and fileName need something
            // to name.
            if (item == null || item.url == null || item.url.length() == 0) {
                throw new IOException("No audio item");
            }
            // The folder is chosen before anything is copied, so an unknown type fails without
            // writing a file.
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            // isDirectory is checked first because mkdirs returns false for a folder that already
            // exists, which would otherwise count as a failure.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            // The same url always gives the same file in a folder, so setting a track again
            // overwrites the earlier copy.
            File file = new File(dir, fileName(item.url));
            String mimeType;
            if (item.isLocal()) {
                // With folder "tones" and url "bell.ogg" the asset opened is "tones/bell.ogg";
                // with no folder the url is the asset path.
                String asset = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
                copy(getAssets().open(asset), file);
                // Assets carry no content type, so the file extension decides it below.
                mimeType = null;
            } else {
                mimeType = download(item.url, file);
            }
            // Covers assets and any server that names no audio type; "bell.ogg" is looked up by
            // "ogg".
            if (mimeType == null) {
                mimeType = mimeTypeOf(file.getName());
            }
            // Without a title the file name minus its extension is used: "bell.ogg" gives "bell".
            String title = item.title != null && item.title.length() > 0 ? item.title : baseName(file.getName());
            Uri uri = addToMediaStore(file, title, mimeType, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }
        // When the item was missing the broadcast still goes out, with a null item.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage restricts delivery to this app's own receivers.
        result.setPackage(getPackageName());
        result.putExtra(EXTRA_AUDIO_ITEM, item);
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(result);
    }

    /**
     * Thrown as an IOException so onHandleIntent reports it like any other failure.
     */
    private static String directoryFor(int type) throws IOException {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IOException("Unknown ringtone type " + type);
        }
    }

    /** The last segment of the url. */
    private static String fileName(String url) {
        String name = url;
        if (url.contains("://")) {
            name = Uri.parse(url).getLastPathSegment();
        } else {
            int slash = url.lastIndexOf('/');
            if (slash >= 0) {
                name = url.substring(slash + 1);
            }
        }
        // A url ending in a slash gives no name and becomes "audio"; ".ogg" becomes "audio.ogg",
        // so the name keeps its extension but loses the leading dot.
        if (name == null || name.length() == 0 || name.startsWith(".")) {
            name = "audio" + (name != null ? name : "");
        }
        return name;
    }

    private static String baseName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot at index 0 does not count as an extension, so such a name is kept whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    private static String mimeTypeOf(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String ext = dot >= 0 ? fileName.substring(dot + 1).toLowerCase(Locale.US) : "";
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : "audio/*";
    }

    /**
     * Downloads an http(s) file into dest. Returns its audio content type, or null when the
     * server names none.
     */
    private static String download(String url, File dest) throws IOException {
        URL source = new URL(url);
        // Only http and https are opened; a scheme such as ftp or file is refused before any
        // connection is made.
        String protocol = source.getProtocol().toLowerCase(Locale.US);
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new IOException("Unsupported url " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", "audio/*");
            int code = connection.getResponseCode();
            // Every status other than 200 fails, 2xx codes included, so an error page is never
            // saved as the tone.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            String contentType = connection.getContentType();
            String mimeType = null;
            if (contentType != null) {
                // "audio/mpeg; charset=x" becomes "audio/mpeg". Any other type except
                // application/ogg becomes null, so the extension decides, but the body is still
                // saved.
                mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (!mimeType.startsWith("audio/") && !mimeType.equals("application/ogg")) {
                    mimeType = null;
                }
            }
            copy(connection.getInputStream(), dest);
            return mimeType;
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection.disconnect();
        }
    }

    /** Copies in (and closes it) to dest. */
    private static void copy(InputStream in, File dest) throws IOException {
        // The outer finally closes the input even when the output file cannot be opened.
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Adds the file to the media store, replacing an older row for the same path. */
    private Uri addToMediaStore(File file, String title, String mimeType, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The content URI depends on the file's path; the external audio table is used when none
        // matches.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        // The old row for this path is removed first, so setting the same file again leaves one
        // row.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Only the flag that matches the type is true, and IS_MUSIC false keeps the tone out of
        // music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(contentUri, values);
        // Thrown before the default is changed, so a refused insert leaves the current default in
        // place.
        if (uri == null) {
            throw new IOException("Media store refused " + path);
        }
        return uri;
    }
}
