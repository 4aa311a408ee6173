package philosophy.quotes.dubapps;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.text.Html;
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
 * An {@link IntentService} that fetches the RSS 2.0 feed at the URL extra and writes its items
 * into FeedContract.Entry under the CHANNEL_ID extra; an item that is there already (same link and
 * title) is updated. It sends the global broadcast FEED_STARTING before and FEED_PROCESSED
 * (STARTING false) after, which the feed screens follow. A feed that can't be fetched or read
 * writes nothing and still ends with FEED_PROCESSED.
 */
public class RssService extends IntentService {
    private static final String ACTION_FEED_STARTING = "philosophy.quotes.dubapps.intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = "philosophy.quotes.dubapps.intent.action.FEED_PROCESSED";
    private static final String CONTENT_NAMESPACE = "http://purl.org/rss/1.0/modules/content/";
    private static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

    public RssService() {
        super("RssService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("URL");
        long channelId = intent.getLongExtra("CHANNEL_ID", -1L);
        sendBroadcast(new Intent(ACTION_FEED_STARTING).addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url));
        try {
            HttpURLConnection connection = FileFetcher.openConnection(url, null, null, 15000, 15000);
            List<ContentValues> items;
            try (InputStream in = connection.getInputStream()) {
                items = parse(in, intent.getBooleanExtra("MEDIA_SUPPORT", false));
            } finally {
                connection.disconnect();
            }
            ContentResolver resolver = getContentResolver();
            for (ContentValues values : items) {
                values.put("channel_id", channelId);
                String[] selectionArgs = {Long.toString(channelId), values.getAsString("link"), values.getAsString("title")};
                if (resolver.update(FeedContract.Entry.CONTENT_URI, values, "channel_id = ? AND link = ? AND title = ?", selectionArgs) == 0) {
                    resolver.insert(FeedContract.Entry.CONTENT_URI, values);
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Log.w("RssService", "Feed not read: " + url, e);
        }
        sendBroadcast(new Intent(ACTION_FEED_PROCESSED).addCategory(Intent.CATEGORY_DEFAULT).putExtra("URL", url)
                .putExtra("STARTING", false));
    }

    /**
     * The items of an RSS 2.0 document, as Entry rows. A missing title, link or description is
     * empty, the summary is the description as plain text, the content is content:encoded or else
     * the description, and pubdate is the publication date in milliseconds, or null when it is
     * missing or unreadable. With mediaSupport the enclosure's URL is the media link.
     */
    static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        List<ContentValues> items = new ArrayList<>();
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            String namespace = parser.getNamespace();
            if (event == XmlPullParser.START_TAG && name.equals("item") && namespace.isEmpty()) {
                item = new ContentValues();
                item.put("title", "");
                item.put("link", "");
                item.put("description", "");
                item.putNull("pubdate");
            } else if (event == XmlPullParser.START_TAG && item != null) {
                if (namespace.isEmpty() && (name.equals("title") || name.equals("link") || name.equals("description"))) {
                    item.put(name, parser.nextText().trim());
                } else if (namespace.isEmpty() && name.equals("pubDate")) {
                    Date date = DateParser.parse(parser.nextText());
                    item.put("pubdate", date == null ? null : date.getTime());
                } else if (namespace.isEmpty() && name.equals("enclosure") && mediaSupport) {
                    item.put("media_link", parser.getAttributeValue(null, "url"));
                } else if (namespace.equals(CONTENT_NAMESPACE) && name.equals("encoded")) {
                    item.put("content", parser.nextText().trim());
                } else if (namespace.equals(MEDIA_NAMESPACE) && name.equals("thumbnail")) {
                    item.put("thumb", parser.getAttributeValue(null, "url"));
                }
            } else if (event == XmlPullParser.END_TAG && item != null && name.equals("item") && namespace.isEmpty()) {
                String description = item.getAsString("description");
                item.put("summary", Html.fromHtml(description).toString().replaceAll("[\\s\uFFFC]+", " ").trim());
                if (!item.containsKey("content")) {
                    item.put("content", description);
                }
                items.add(item);
                item = null;
            }
        }
        return items;
    }
}
