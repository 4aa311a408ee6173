package philosophy.quotes.dubapps;

import android.net.Uri;

/**
 * Where the YouTube screens' data lives, in the FeedContract provider: the channels are the feeds'
 * channels (columns _id, title, link, last_update), and the items are the channels' videos
 * (columns _id, channel_id, video_id, title, description, pubdate, thumb, last_update).
 */
public final class YouTubeContract {

    public static final class ChannelContract {
        public static final Uri CONTENT_URI = FeedContract.Channel.CONTENT_URI;
    }

    public static final class ItemContract {
        public static final Uri CONTENT_URI = Uri.parse("content://" + FeedContract.AUTHORITY + "/videos");
    }
}
