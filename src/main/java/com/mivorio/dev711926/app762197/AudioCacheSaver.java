package com.mivorio.dev711926.app762197;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map as JSON (see AudioCacheMap.toJson) to the file FILENAME in the app's
 * storage. Broadcasts SAVED or ERROR with the FILENAME of the request.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.mivorio.dev711926.app762197.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        if (filename == null || filename.length() == 0 || map == null) {
            broadcast("ERROR", filename);
            return;
        }
        try {
            byte[] data = map.toJson().toString().getBytes("UTF-8");
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                out.write(data);
            }
            broadcast("SAVED", filename);
        } catch (IOException | JSONException e) {
            broadcast("ERROR", filename);
        }
    }

    private void broadcast(String what, String filename) {
        Intent status = new Intent("com.mivorio.dev711926.app762197.AudioCacheSaver.broadcast." + what);
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // AudioCacheService registers its receiver as not exported
        status.setPackage(getPackageName());
        status.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(status);
    }
}
