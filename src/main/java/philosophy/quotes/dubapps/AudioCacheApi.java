package philosophy.quotes.dubapps;

/**
 * What the episode lists read of the download cache for each row.
 */
public interface AudioCacheApi {

    int getProgress(String key);

    CacheItem.CacheStatus getState(String key);
}
