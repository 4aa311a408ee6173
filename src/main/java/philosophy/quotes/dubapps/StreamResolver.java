/*
 * A TrackTask whose lookUp takes the source as a remote address string and hands the opened
 * retriever to readTags.
 */
package philosophy.quotes.dubapps;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given its address.
 */
public class StreamResolver extends TrackTask {

    public StreamResolver(MetadataListener listener) {
        super(listener);
    }

    public StreamResolver(MediaResolver.MediaListener listener) {
        super(listener);
    }

    @Override
    Object lookUp(Object source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) source, new HashMap<String, String>());
        } catch (RuntimeException e) {
            return null;
        }
        return readTags(retriever);
    }
}
