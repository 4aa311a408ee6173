package philosophy.quotes.dubapps;

/**
 * Receives the tags that AssetResolver or StreamResolver read, on the main thread.
 */
public interface MetadataListener {

    /**
     * metadata is null when the file has no tags or could not be read.
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
