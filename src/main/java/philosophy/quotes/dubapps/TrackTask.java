package philosophy.quotes.dubapps;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup running off the main thread. It is started with the track's address (or an
 * asset's descriptor) and reports to its listener on the main thread: tags go to a
 * MetadataListener as they are, and to a MediaListener as a PlaybackResult whose description
 * lists them.
 */
public abstract class TrackTask extends AsyncTask<Object, Void, Object> {
    private final MediaResolver.MediaListener mediaListener;
    private final MetadataListener metadataListener;
    private String uri;

    TrackTask(MediaResolver.MediaListener listener) {
        this.mediaListener = listener;
        this.metadataListener = null;
    }

    TrackTask(MetadataListener listener) {
        this.mediaListener = null;
        this.metadataListener = listener;
    }

    @Override
    protected final Object doInBackground(Object... sources) {
        this.uri = sources[0] instanceof String ? (String) sources[0] : null;
        return lookUp(sources[0]);
    }

    /**
     * Returns a PlaybackResult or TrackMetadata, null for a file without tags, or an Integer error
     * code.
     */
    abstract Object lookUp(Object source);

    /**
     * The tags of the file the retriever was set to, or null when it has none. Releases the
     * retriever.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        try {
            retriever.release();
        } catch (IOException e) {
            // released all the same
        }
        if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null && metadata.genre == null) {
            return null;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (this.metadataListener != null) {
            this.metadataListener.onMetadataLoaded((TrackMetadata) result);
        } else if (result instanceof Integer) {
            this.mediaListener.onError(this.uri, (Integer) result);
            this.mediaListener.onError();
        } else if (result instanceof TrackMetadata) {
            TrackMetadata metadata = (TrackMetadata) result;
            StringBuilder tags = new StringBuilder();
            for (String tag : new String[] {metadata.title, metadata.artist, metadata.album, metadata.year, metadata.genre}) {
                if (tag != null && tag.length() > 0) {
                    tags.append(tags.length() > 0 ? ", " : "").append(tag);
                }
            }
            this.mediaListener.onResult(this.uri, new PlaybackResult(tags.toString()));
        } else {
            this.mediaListener.onResult(this.uri, result != null ? (PlaybackResult) result : PlaybackResult.unknown());
        }
    }
}
