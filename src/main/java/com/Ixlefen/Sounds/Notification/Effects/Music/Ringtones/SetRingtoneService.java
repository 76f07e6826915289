package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track's bundled sound to the shared folder for the RingtoneManager type (through the
 * media store from Android 10, with java.io before), registers it with the media store and makes
 * it the system default for that type. The default is set last, so any failure before it leaves
 * the old default in place, removes the new media row and broadcasts ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success = false;

        try {
            if (intent != null)
                success = setRingtone((AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM"),
                        intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                        intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        } catch (IOException | RuntimeException e) {
            // SecurityException, missing asset, unusable storage...: reported as ERROR below.
        }

        Intent result = new Intent(PREFIX + (success ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String audioFolder, int type) throws IOException {
        String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES :
                (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS :
                (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : null;
        if ((directory == null) || (item == null) || (item.url == null) || (item.url.length() == 0))
            return false;

        String assetPath = ((audioFolder == null) || (audioFolder.length() == 0)) ? item.url : audioFolder + "/" + item.url;
        String name = new File(item.url).getName();
        int dot = name.lastIndexOf('.');
        String mimeType = (dot >= 0) ?
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
        // No "audio/*" fallback: the media store refuses a MIME type it has no extension for.
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        Uri uri;

        if (Build.VERSION.SDK_INT >= 29) {
            // Scoped storage: the media store owns the file; it stays pending (hidden) until written.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            if (uri == null)
                return false;
            try {
                copyAsset(assetPath, uri, null);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (IOException | RuntimeException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            return true;
        }

        // Before Android 10: write the public folder directly, through a temporary file so a failed
        // copy never damages an earlier copy that may still be the default sound.
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        folder.mkdirs();
        File file = new File(folder, name);
        File temp = new File(file.getPath() + ".tmp");
        try {
            copyAsset(assetPath, null, temp);
            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file))
                    throw new IOException("Cannot write " + file);
            }
        } finally {
            temp.delete();
        }
        String path = file.getAbsolutePath();
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        uri = resolver.insert(contentUri, values);
        if (uri == null)
            return false;
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** Copies the asset to the media store item at uri, or else to file. */
    private void copyAsset(String assetPath, Uri uri, File file) throws IOException {
        try (InputStream in = getAssets().open(assetPath);
             OutputStream out = (uri != null) ? getContentResolver().openOutputStream(uri) : new FileOutputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }
    }
}
