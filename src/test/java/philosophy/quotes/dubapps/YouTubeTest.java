/*
 * Exercises the YouTube videos screen through Device, in the same way as the RSS tests, and
 * YouTubeService.parse on an inline Atom page. One test inserts a channel and a stale video
 * through the ContentResolver before opening the screen, to show that a refresh deletes videos no
 * longer in the feed. The parse test shows that a page's items are appended to the caller's list
 * and that the page-level next link is returned, or null when there is none.
 */
package philosophy.quotes.dubapps;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private static final String FEED_STARTING = "philosophy.quotes.dubapps.intent.action.FEED_STARTING";
    private static final String FEED_PROCESSED = "philosophy.quotes.dubapps.intent.action.FEED_PROCESSED";
    /**
     * The three rows as the screen lists them. Tests compare whole-screen equality or an endsWith
     * against this block, which also rules out extra or duplicate rows.
     */
    private static final String VIDEOS = "  1. Socrates and the examined life | Dec 10, 2026 | Why the unexamined life is not worth living, in five minutes.\n"
            + "  2. Laozi: the way that can be told | Dec 2, 2026 | A reading of the first chapter of the Tao Te Ching.\n"
            + "  3. Hypatia of Alexandria | Nov 21, 2026 | Mathematician, astronomer and teacher of philosophy.\n";

    /**
     * The wait lets the service finish before the list is read.
     */
    private static Device openVideos() {
        return Device.start().tap("Philosophy Videos").waitSeconds(1);
    }

    @Test
    public void listsTheFeedsVideosOnceTheServiceHasRun() {
        Device device = openVideos();
        // Exact equality also proves that no spinner is left on the menu.
        assertEquals("== YouTube_1583911027_a4e6c2b91f: \"Philosophy Videos\" [Up]\n  menu: [Refresh]\n" + VIDEOS, device.screen());
    }

    @Test
    public void refreshFetchesTheFeedAgainWithASpinnerWhileItRuns() {
        Device device = openVideos();
        List<String> screens = device.screensOn(FEED_STARTING);
        device.menu("Refresh").waitSeconds(1);
        assertEquals(1, screens.size());
        assertTrue(screens.get(0), screens.get(0).contains("menu: [Refresh (spinner)]\n"));
        // After the refresh the list is identical, so refetched videos replace the earlier rows
        // instead of being added a second time.
        assertEquals("== YouTube_1583911027_a4e6c2b91f: \"Philosophy Videos\" [Up]\n  menu: [Refresh]\n" + VIDEOS, device.screen());
    }

    @Test
    public void tappingAVideoOpensItsWatchPageOutsideTheApp() {
        Device device = openVideos().tap("Laozi: the way that can be told");
        // Tapping a row sends a VIEW intent for the watch page instead of opening a screen inside
        // the app.
        assertEquals("[android.intent.action.VIEW https://www.youtube.com/watch?v=r7WbN0cX4pE]", device.sent().toString());
    }

    /** The YouTube screen with a feed that the stub server doesn't have. */
    public static class MissingFeed extends YouTube_1583911027_a4e6c2b91f {
        @Override
        protected String getFeedUrl() {
            return "http://localhost:8089/youtube/missing.xml";
        }
    }

    @Test
    public void aFeedThatFailsEndsTheRefreshWithoutVideos() {
        Device device = Device.start();
        List<String> screens = device.screensOn(FEED_PROCESSED);
        // Unlike the RSS case, no theme resource is given; only the title resource is passed.
        device.openDeclared(MissingFeed.class, R.string.YouTube_1583911027_a4e6c2b91f_activity_title, 0).waitSeconds(1);
        assertEquals(1, screens.size());
        assertEquals("== MissingFeed: \"Philosophy Videos\" [Up]\n  menu: [Refresh]\n", device.screen());
    }

    @Test
    public void aSecondOpenWithinFiveMinutesShowsTheVideosOfTheLastRefreshWithoutFetching() {
        Device device = openVideos().back();
        List<String> screens = device.screensOn(FEED_STARTING);
        device.tap("Philosophy Videos").waitSeconds(1);
        // Zero FEED_STARTING broadcasts shows that no fetch ran, yet the rows from the first open
        // are still shown.
        assertEquals(0, screens.size());
        assertTrue(device.screen(), device.screen().endsWith(VIDEOS));
    }

    @Test
    public void aRefreshRemovesTheChannelsVideosThatAreNoLongerInTheFeed() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues channel = new ContentValues();
        // Title and link both hold the feed URL that the screen refreshes, so the service treats
        // this row as that feed's channel.
        channel.put("title", "http://localhost:8089/youtube/videos.xml");
        channel.put("link", "http://localhost:8089/youtube/videos.xml");
        long channelId = ContentUris.parseId(resolver.insert(YouTubeContract.ChannelContract.CONTENT_URI, channel));
        ContentValues video = new ContentValues();
        video.put("channel_id", channelId);
        video.put("video_id", "gone");
        video.put("title", "A withdrawn video");
        // Seeded video "gone" is not in the feed, so a refresh must drop it.
        video.put("last_update", "2026-01-01T00:00:00.000Z");
        resolver.insert(YouTubeContract.ItemContract.CONTENT_URI, video);
        Device device = openVideos();
        assertTrue(device.screen(), device.screen().endsWith(VIDEOS));
        try (Cursor cursor = resolver.query(YouTubeContract.ItemContract.CONTENT_URI, null, "channel_id = ?", new String[] {"" + channelId}, null)) {
            // Three rows left for the channel means "gone" was removed and only the feed's three
            // videos remain.
            assertEquals(3, cursor.getCount());
        }
    }

    @Test
    public void pagesAreReadWithTheirNextLinkAndMissingFieldsLeftEmpty() throws Exception {
        // The feed-level rel="next" link is the one returned. The rel="next" link inside the first
        // entry must not override it.
        String page = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\">"
                + "<link rel=\"self\" href=\"http://a/1\"/><link rel=\"next\" href=\"http://a/2\"/>"
                + "<entry><yt:videoId>v1</yt:videoId><title>One</title><link rel=\"next\" href=\"http://a/x\"/><published>2026-12-02T08:00:00Z</published></entry>"
                + "<entry><published>soon</published></entry></feed>";
        List<ContentValues> items = new ArrayList<>();
        assertEquals("http://a/2", YouTubeService.parse(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)), items));
        assertEquals(2, items.size());
        assertEquals("v1", items.get(0).getAsString("video_id"));
        // The published time in the first entry becomes 1796198400000 ms since the epoch.
        assertEquals(1796198400000L, (long) items.get(0).getAsLong("pubdate"));
        // The second entry has only an unparseable published value, so title and description are
        // empty strings and pubdate is null.
        assertEquals("", items.get(1).getAsString("title"));
        assertEquals("", items.get(1).getAsString("description"));
        assertNull(items.get(1).getAsLong("pubdate"));
        // A feed with no next link returns null, which tells the caller there is no further page
        // to fetch.
        assertNull(YouTubeService.parse(new ByteArrayInputStream("<feed xmlns=\"http://www.w3.org/2005/Atom\"/>".getBytes(StandardCharsets.UTF_8)), items));
    }
}
