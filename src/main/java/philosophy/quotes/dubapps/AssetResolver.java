/*
 * Hands a bundled audio asset to a MediaMetadataRetriever and returns what readTags reads from it.
 */
package philosophy.quotes.dubapps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a bundled audio file, given its asset descriptor.
 */
public class AssetResolver extends TrackTask {

    public AssetResolver(MetadataListener listener) {
        super(listener);
    }

    public AssetResolver(MediaResolver.MediaListener listener) {
        super(listener);
    }

    @Override
    Object lookUp(Object source) {
        AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset descriptor points into the app's
            // package file, not a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } catch (RuntimeException e) {
            // A source the retriever cannot open yields null instead of an exception.
            return null;
        }
        return readTags(retriever);
    }
}
