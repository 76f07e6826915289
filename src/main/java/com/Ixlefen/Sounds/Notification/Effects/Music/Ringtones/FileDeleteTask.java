package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file(s) at the given path(s) off the main thread and reports on the main thread
 * whether every one was deleted (File.delete's answer: a missing file counts as not deleted).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = (paths != null) && (paths.length > 0);

        if (result) {
            for (String path : paths) {
                if ((path == null) || (path.length() == 0) || !new File(path).delete())
                    result = false;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null)
            callback.onComplete((result != null) && result);
    }
}
