package philosophy.quotes.dubapps;

/**
 * The statistics of a live station, as its status page gives them, or the tags of a file.
 */
public class PlaybackResult {
    private static final PlaybackResult UNKNOWN = new PlaybackResult("");

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String description;

    public PlaybackResult(String description) {
        this.description = description;
    }

    /**
     * The shared result that means "no statistics"; callers compare with it by reference.
     */
    public static PlaybackResult unknown() {
        return UNKNOWN;
    }

    /**
     * The station's name, or a file's tags; never null.
     */
    public String getDescription() {
        return this.description;
    }
}
