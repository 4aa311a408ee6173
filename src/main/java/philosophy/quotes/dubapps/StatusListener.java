package philosophy.quotes.dubapps;

/**
 * Hears of each status change of a cache entry.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
