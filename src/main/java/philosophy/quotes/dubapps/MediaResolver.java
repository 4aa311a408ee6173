package philosophy.quotes.dubapps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Looks up the statistics of a live station: the SHOUTcast status page "7.html" beside its stream,
 * whose body reads "current listeners,online,peak,max,unique listeners,bitrate,name".
 */
public class MediaResolver extends TrackTask {
    /** The status page could not be fetched. */
    static final int ERROR_NO_STATUS_PAGE = -1;
    /** The status page holds no statistics. */
    static final int ERROR_BAD_STATUS_PAGE = -3;

    /**
     * Receives the outcome on the main thread. A failed lookup reports onError(uri, code), then
     * onError(), which by default delivers the shared unknown() result.
     */
    public interface MediaListener {

        default void onResult(String uri, PlaybackResult result) {
        }

        default void onError(String uri, int code) {
        }

        default void onError() {
            onResult(null, PlaybackResult.unknown());
        }
    }

    public MediaResolver(MediaListener listener) {
        super(listener);
    }

    @Override
    Object lookUp(Object source) {
        String page;
        try {
            try (InputStream in = FileFetcher.openConnection(new URL(new URL((String) source), "7.html").toString(), null, null, 15000, 15000)
                    .getInputStream()) {
                page = Playlist.read(in);
            }
        } catch (IOException e) {
            return ERROR_NO_STATUS_PAGE;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            PlaybackResult result = new PlaybackResult(fields.length > 6 ? fields[6].trim() : "");
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return ERROR_BAD_STATUS_PAGE;
        }
    }
}
