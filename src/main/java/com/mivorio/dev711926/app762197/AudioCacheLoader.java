package com.mivorio.dev711926.app762197;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map written by AudioCacheSaver from the file FILENAME in the app's storage and
 * broadcasts LOADED with it as AUDIO_CACHE (a new, empty map when the file does not exist yet), or
 * ERROR for a file that cannot be read. Both carry the FILENAME of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev711926.app762197.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        if (filename == null || filename.length() == 0) {
            broadcast("ERROR", filename, null);
            return;
        }
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("LOADED", filename, new AudioCacheMap());
            return;
        }
        InputStream in = null;
        try {
            in = openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            AudioCacheMap map = AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
            broadcast("LOADED", filename, map);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", filename, null);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // read already done
                }
            }
        }
    }

    private void broadcast(String what, String filename, AudioCacheMap map) {
        Intent status = new Intent("com.mivorio.dev711926.app762197.AudioCacheLoader.broadcast." + what);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService registers its receiver as not exported
        status.setPackage(getPackageName());
        status.putExtra(EXTRA + "FILENAME", filename);
        if (map != null) {
            status.putExtra(EXTRA + "AUDIO_CACHE", map);
        }
        sendBroadcast(status);
    }
}
