/*
 * Each request arrives on the IntentService worker thread with an AudioItem, an optional asset
 * folder and a ringtone type, all under PREFIX-keyed extras. The type picks the public directory.
 * The bytes are copied from the asset or from the downloaded cache file into a file of the same
 * name, and a media-store row flagged for that type is inserted. That row's uri then becomes the
 * default. Exactly one local broadcast ends each request, sent after the try block whether or not
 * it failed.
 */
package philosophy.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track, bundled or downloaded, as the ringtone, notification sound or alarm sound: copies it
 * to the shared folder of that kind, adds it to the media store and makes it the default. Reports
 * RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "philosophy.quotes.dubapps.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra, the request is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        // Any type other than ringtone or notification, including an unknown value, goes to the
        // Alarms directory.
        String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
        // Only the last segment of item.uri names the copy: "sounds/bell.mp3" becomes
        // Ringtones/bell.mp3. A file already there under that name is overwritten.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), new File(item.uri).getName());
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILENAME);
        // With folder "audio" and uri "bell.mp3", the asset path is "audio/bell.mp3". With no
        // cache map registered, the empty path makes FileInputStream throw FileNotFoundException,
        // which ends in ERROR.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new FileInputStream(cache != null ? cache.getFilePath(item.uri) : "")) {
            // The public directory may not exist yet. If mkdirs fails, the failure surfaces as the
            // FileOutputStream exception.
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                }
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one flag is true. An unknown type sets all three
            // false while still being written to Alarms.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = PREFIX + "ERROR";
        }
        // Local broadcast matching requires every category of the intent to be in the filter, so
        // receivers must list CATEGORY_DEFAULT.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
