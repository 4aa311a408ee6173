package philosophy.quotes.dubapps;

import android.content.Context;

/**
 * One entry of the download cache: the file an episode is downloaded to, whether it has been
 * saved there, and where its download stands.
 */
public class CacheItem {
    public String fileName;
    public boolean saved;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public enum CacheStatus {
        NONE(R.string.cache_status_none),
        READY(R.string.cache_status_ready),
        QUEUED(R.string.cache_status_queued),
        DOWNLOADING(R.string.cache_status_downloading),
        DOWNLOADED(R.string.cache_status_downloaded),
        PLAYING(R.string.cache_status_playing),
        STREAMING(R.string.cache_status_streaming),
        PAUSED(R.string.cache_status_paused),
        STOPPED(R.string.cache_status_stopped),
        CANCELLED(R.string.cache_status_cancelled),
        ERROR(R.string.cache_status_error);

        private final int textResId;

        CacheStatus(int textResId) {
            this.textResId = textResId;
        }

        /**
         * The status line an episode screen shows.
         */
        public String getText(Context context) {
            return context.getString(this.textResId);
        }
    }

    /**
     * A new entry for a key the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
