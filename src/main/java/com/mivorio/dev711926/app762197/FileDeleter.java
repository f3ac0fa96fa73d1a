package com.mivorio.dev711926.app762197;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread. The callback is told on the main thread whether
 * none of them exists any more.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths this reports true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted. Only an existing file that cannot
            // be deleted makes the result false.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is dropped.
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
