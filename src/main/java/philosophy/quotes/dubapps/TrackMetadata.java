package philosophy.quotes.dubapps;

/**
 * The tags of an audio file; a field is null where the file has no such tag.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
