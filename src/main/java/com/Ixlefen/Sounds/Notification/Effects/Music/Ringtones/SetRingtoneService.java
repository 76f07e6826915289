package com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Copies a track's bundled sound to the shared folder for the RingtoneManager type, registers it
 * with the media store and makes it the system default for that type. The default is set last,
 * so any failure before it leaves the old default in place and broadcasts ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String P = "com.Ixlefen.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success = false;

        try {
            if (intent != null)
                success = setRingtone((AudioItem) intent.getParcelableExtra(P + "AUDIO_ITEM"),
                        intent.getStringExtra(P + "AUDIO_FOLDER"),
                        intent.getIntExtra(P + "RINGTONE_TYPE", -1));
        } catch (IOException | RuntimeException e) {
            // SecurityException, missing asset, unusable storage...: reported as ERROR below.
        }

        Intent result = new Intent(P + (success ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setRingtone(AudioItem item, String audioFolder, int type) throws IOException {
        String directory;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }

        if ((item == null) || (item.url == null) || (item.url.length() == 0))
            return false;

        String assetPath = ((audioFolder == null) || (audioFolder.length() == 0)) ? item.url : audioFolder + "/" + item.url;
        File folder = Environment.getExternalStoragePublicDirectory(directory);
        folder.mkdirs();
        File file = new File(folder, new File(item.url).getName());
        copyAsset(assetPath, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : file.getName());
        int dot = path.lastIndexOf('.');
        String mimeType = (dot > path.lastIndexOf('/')) ?
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase(Locale.US)) : null;
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        Uri newUri = resolver.insert(contentUri, values);
        if (newUri == null)
            return false;

        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);

        return true;
    }

    /**
     * Writes through a temporary file, so a failed copy never damages an earlier copy that may
     * still be the default sound.
     */
    private void copyAsset(String assetPath, File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        InputStream in = getAssets().open(assetPath);

        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }

            if (!temp.renameTo(file)) {
                file.delete();
                if (!temp.renameTo(file))
                    throw new IOException("Cannot write " + file);
            }
        } finally {
            in.close();
            temp.delete();
        }
    }
}
