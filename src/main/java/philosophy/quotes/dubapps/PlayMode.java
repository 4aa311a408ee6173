package philosophy.quotes.dubapps;

/**
 * How an episode plays: streamed from its URL, or downloaded into the cache first and played from
 * there. The names are the entry values of DEFAULT_PLAY_MODE in podcast_prefs.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
