package philosophy.quotes.dubapps;

import android.os.Environment;

/**
 * The state of the external storage that holds the download cache.
 */
public class StorageUtils {

    /**
     * True when the storage can be read: cached files may be checked and played.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * True when the storage can be written, so a queued download may start now.
     */
    public static boolean isQueuedDownloadAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
