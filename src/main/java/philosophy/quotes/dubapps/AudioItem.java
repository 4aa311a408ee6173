package philosophy.quotes.dubapps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is the file name of a bundled asset (under the playlist's
 * folder), or the address of a remote file or of a live stream; it also keys the track in the
 * download cache and in the audio service.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track plays from.
     */
    public enum Source {
        ASSET,
        REMOTE,
        LIVE;

        /**
         * A live stream: it has station statistics and is never downloaded.
         */
        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(Source.REMOTE, null, "", "");

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    /**
     * The publication date as the feed gives it; DateParser reads it.
     */
    public String pubDate;
    /**
     * The length in seconds, 0 when unknown.
     */
    public int duration;
    public Source source;

    public AudioItem(Source source, String uri, String title, String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * A shared placeholder that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are the same track, or both are null.
     */
    public static boolean same(AudioItem item1, AudioItem item2) {
        return item1 == item2 || (item1 != null && item1.isSameAs(item2));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    public boolean hasUri() {
        return this.uri != null && this.uri.length() > 0;
    }

    /**
     * A file bundled with the app, at assets/folder/uri.
     */
    public boolean isAsset() {
        return this.source == Source.ASSET;
    }

    /**
     * A file already on the device.
     */
    public boolean isLocalFile() {
        return this.uri != null && (this.uri.startsWith("/") || this.uri.startsWith("file:"));
    }

    /**
     * A track fetched from the network; the callers leave live streams out of downloads.
     */
    public boolean isDownloadable() {
        return !isAsset() && !isLocalFile();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.source.name());
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        out.writeString(this.artist);
        out.writeString(this.album);
        out.writeString(this.pubDate);
        out.writeInt(this.duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
