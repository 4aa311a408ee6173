package philosophy.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An {@link IntentService} that fetches the Atom feed of a YouTube channel's videos at the URL
 * extra (with NEXT_PAGE also the page that its next link leads to) and writes the videos into
 * YouTubeContract.ItemContract under the CHANNEL_ID extra, each stamped in last_update with the
 * time of this refresh; a video that is there already (same video_id) is updated. With
 * REMOVE_ITEMS_NOT_IN_FEED the channel's videos that this refresh did not stamp are removed. The
 * same time goes into the YouTubeRefreshDates preferences under the channel id: the screen shows
 * the videos stamped at or after it. It sends the global broadcast FEED_STARTING before and
 * FEED_PROCESSED (STARTING false) after. A feed that can't be fetched or read writes nothing and
 * still ends with FEED_PROCESSED.
 */
public class YouTubeService extends IntentService {
    private static final String ACTION_FEED_STARTING = "philosophy.quotes.dubapps.intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = "philosophy.quotes.dubapps.intent.action.FEED_PROCESSED";
    private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
    private static final String YOUTUBE_NAMESPACE = "http://www.youtube.com/xml/schemas/2015";
    private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        String channelId = Long.toString(intent.getLongExtra("CHANNEL_ID", -1L));
        sendBroadcast(new Intent(ACTION_FEED_STARTING).addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url));
        try {
            List<ContentValues> items = new ArrayList<>();
            String page = url;
            for (int pages = intent.getBooleanExtra("NEXT_PAGE", false) ? 2 : 1; pages > 0 && page != null; pages--) {
                HttpURLConnection connection = FileFetcher.openConnection(page, null, null, 15000, 15000);
                try (InputStream in = connection.getInputStream()) {
                    page = parse(in, items);
                } finally {
                    connection.disconnect();
                }
            }
            String now = DateParser.formatNow();
            ContentResolver resolver = getContentResolver();
            for (ContentValues values : items) {
                values.put("channel_id", channelId);
                values.put("last_update", now);
                String[] selectionArgs = {channelId, values.getAsString("video_id")};
                if (resolver.update(YouTubeContract.ItemContract.CONTENT_URI, values, "channel_id = ? AND video_id = ?", selectionArgs) == 0) {
                    resolver.insert(YouTubeContract.ItemContract.CONTENT_URI, values);
                }
            }
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                resolver.delete(YouTubeContract.ItemContract.CONTENT_URI, "channel_id = ? AND last_update < ?", new String[] {channelId, now});
            }
            getSharedPreferences("philosophy.quotes.dubapps.YouTubeRefreshDates", Context.MODE_PRIVATE).edit().putString(channelId, now).apply();
        } catch (IOException | XmlPullParserException e) {
            Log.w("YouTubeService", "Feed not read: " + url, e);
        }
        sendBroadcast(new Intent(ACTION_FEED_PROCESSED).addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url)
                .putExtra("STARTING", false));
    }

    /**
     * Adds the videos of a page of the Atom feed to items, as ItemContract rows, and returns the
     * address of the next page, or null when there is none. A missing title or description is
     * empty, and pubdate is the published date in milliseconds, or null when it is missing or
     * unreadable.
     */
    static String parse(InputStream in, List<ContentValues> items) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        String next = null;
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            String namespace = parser.getNamespace();
            if (event == XmlPullParser.START_TAG && name.equals("entry") && namespace.equals(ATOM_NAMESPACE)) {
                item = new ContentValues();
                item.put("title", "");
                item.put("description", "");
                item.putNull("pubdate");
            } else if (event == XmlPullParser.START_TAG && item == null) {
                if (name.equals("link") && namespace.equals(ATOM_NAMESPACE) && "next".equals(parser.getAttributeValue(null, "rel"))) {
                    next = parser.getAttributeValue(null, "href");
                }
            } else if (event == XmlPullParser.START_TAG) {
                if (namespace.equals(YOUTUBE_NAMESPACE) && name.equals("videoId")) {
                    item.put("video_id", parser.nextText().trim());
                } else if (namespace.equals(ATOM_NAMESPACE) && name.equals("title")) {
                    item.put("title", parser.nextText().trim());
                } else if (namespace.equals(ATOM_NAMESPACE) && name.equals("published")) {
                    Date date = DateParser.parse(parser.nextText());
                    item.put("pubdate", date == null ? null : date.getTime());
                } else if (namespace.equals(MEDIA_NAMESPACE) && name.equals("description")) {
                    item.put("description", parser.nextText().trim());
                } else if (namespace.equals(MEDIA_NAMESPACE) && name.equals("thumbnail")) {
                    item.put("thumb", parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && item != null && name.equals("entry") && namespace.equals(ATOM_NAMESPACE)) {
                items.add(item);
                item = null;
            }
        }
        return next;
    }
}
