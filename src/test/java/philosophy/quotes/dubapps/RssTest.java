/*
 * Exercises the RSS screen end to end through Device, and RssService.parse directly on small
 * inline feeds. Each screen test starts a fresh Device and reads the rendered text from screen().
 * Tests that need the screen mid-run register screensOn for the FEED_STARTING or FEED_PROCESSED
 * broadcast before acting, so they can see the spinner the user would see. MissingFeed swaps only
 * the feed URL to reach the failure path. The parse tests check which ContentValues keys come back
 * as empty strings and which come back as null.
 */
package philosophy.quotes.dubapps;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * Broadcast action strings that screensOn listens for; they have to match the actions the app
     * sends when a refresh starts and when it ends.
     */
    private static final String FEED_STARTING = "philosophy.quotes.dubapps.intent.action.FEED_STARTING";
    private static final String FEED_PROCESSED = "philosophy.quotes.dubapps.intent.action.FEED_PROCESSED";
    /**
     * Expected first row, laid out as "rank. title | date | summary". The trailing newline makes
     * it match a whole line of the screen.
     */
    private static final String SENECA = "1. Seneca on time | Dec 7, 2026 | It is not that we have a short time to live, but that we waste a lot of it.\n";

    /**
     * The one-second wait lets the feed service finish, so the returned Device already shows the
     * filled list.
     */
    private static Device openFeed() {
        return Device.start().tap("Philosophy News").waitSeconds(1);
    }

    @Test
    public void listsTheItemsOnceTheServiceHasRunWithASpinnerWhileItRuns() {
        Device device = Device.start();
        // Registered before the screen's receivers, so each screen is the one before the screen handles the end.
        List<String> screens = device.screensOn(FEED_PROCESSED);
        device.tap("Philosophy News").waitSeconds(1);
        assertEquals(1, screens.size());
        // A spinner on the captured screen proves the list area showed it while the service was
        // still running.
        assertTrue(screens.get(0), screens.get(0).contains("  (spinner)\n"));
        String screen = device.screen();
        // Title, Up button and a Refresh menu with no spinner, followed directly by the Seneca row
        // as item one.
        assertTrue(screen, screen.startsWith("== Rss_1577621476_61ef1294f1: \"Philosophy News\" [Up]\n  menu: [Refresh]\n  " + SENECA));
        assertTrue(screen, screen.contains("3. Marcus Aurelius, Meditations |"));
        assertFalse(screen, screen.contains("spinner"));
    }

    @Test
    public void refreshFetchesTheFeedAgain() {
        Device device = openFeed();
        List<String> screens = device.screensOn(FEED_STARTING);
        // Refresh is driven from the menu, so the spinner appears in the menu item rather than in
        // the list.
        device.menu("Refresh").waitSeconds(1);
        assertEquals(1, screens.size());
        // The screen captured at FEED_STARTING shows the spinner on Refresh; once FEED_PROCESSED
        // has been handled the spinner is gone.
        assertTrue(screens.get(0), screens.get(0).contains("menu: [Refresh (spinner)]\n"));
        assertFalse(device.screen(), device.screen().contains("spinner"));
    }

    @Test
    public void aSecondOpenWithinFiveMinutesShowsTheItemsWithoutFetching() {
        // back() leaves the list, so the second tap reopens the screen and goes through the
        // recent-fetch check.
        Device device = openFeed().back();
        List<String> screens = device.screensOn(FEED_STARTING);
        device.tap("Philosophy News").waitSeconds(1);
        // No FEED_STARTING broadcast means no fetch ran, yet the Seneca row is still listed from
        // the first open.
        assertEquals(0, screens.size());
        assertTrue(device.screen(), device.screen().contains(SENECA));
    }

    @Test
    public void tappingAnItemShowsItsPageSwipingTheNextAndUpReturns() {
        Device device = openFeed().tap("Epictetus on what is up to us");
        assertEquals("== RSSDetailActivity: \"Philosophy News\" [Up]\n"
                + "  web: Epictetus on what is up to us | Some things are up to us and some are not. A note on the Enchiridion.\n", device.screen());
        // Swiping left moves to the next item in list order, which is the Marcus Aurelius entry,
        // third on the list.
        device.swipe("left");
        assertTrue(device.screen(), device.screen().contains("  web: Marcus Aurelius, Meditations | The happiness"));
        device.up();
        // Up ends on the list activity itself, not just a screen that looks the same.
        assertEquals(Rss_1577621476_61ef1294f1.class, device.activity().getClass());
    }

    @Test
    public void sharingAnItemSendsItsLink() {
        Device device = openFeed().longPress("Seneca on time").choose("Share");
        // The SEND intent carries the item's link as its plain text and nothing else.
        assertEquals("[android.intent.action.SEND text/plain TEXT=https://example.org/philosophy/seneca-on-time: ]", device.sent().toString());
    }

    /** The RSS screen with a feed that the stub server doesn't have. */
    public static class MissingFeed extends Rss_1577621476_61ef1294f1 {
        /**
         * Only the URL changes, so the rest of the screen's refresh and broadcast handling runs
         * unchanged against a feed the local server cannot serve.
         */
        @Override
        protected String getFeedUrl() {
            return "http://localhost:8089/rss/missing.xml";
        }
    }

    @Test
    public void aFeedThatFailsEndsTheRefreshWithoutItems() {
        Device device = Device.start();
        List<String> screens = device.screensOn(FEED_PROCESSED);
        // The real screen's title and theme resources are passed so the subclass renders with the
        // "Philosophy News" title.
        device.openDeclared(MissingFeed.class, R.string.Rss_1577621476_61ef1294f1_activity_title, R.style.ActivityTheme_Rss_1577621476_61ef1294f1).waitSeconds(1);
        // A failed fetch still sends exactly one FEED_PROCESSED, so the spinner is not left
        // running.
        assertEquals(1, screens.size());
        assertTrue(screens.get(0), screens.get(0).startsWith("== MissingFeed"));
        // The screen ends after the menu line, so no rows are shown.
        assertEquals("== MissingFeed: \"Philosophy News\" [Up]\n  menu: [Refresh]\n", device.screen());
    }

    /**
     * The channel declares the content namespace, so content:encoded in the items resolves.
     * mediaSupport is passed straight through to the parser.
     */
    private static List<ContentValues> parse(String items, boolean mediaSupport) throws Exception {
        String feed = "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>T</title>"
                + items + "</channel></rss>";
        return RssService.parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)), mediaSupport);
    }

    @Test
    public void feedDatesAreReadAsRfc822AndOtherwiseLeftOut() throws Exception {
        List<ContentValues> items = parse("<item><pubDate>Thu, 03 Dec 2026 18:00:00 GMT</pubDate></item>"
                + "<item><pubDate>Sat, 28 Nov 2026 07:15:00 +0100</pubDate></item>"
                + "<item><pubDate>last Tuesday</pubDate></item><item></item>", false);
        // The GMT stamp converts to 1796320800000 ms since the epoch.
        assertEquals(1796320800000L, (long) items.get(0).getAsLong("pubdate"));
        // The +0100 offset is honoured: 07:15 local becomes 06:15 UTC, which is 1795846500000 ms.
        assertEquals(1795846500000L, (long) items.get(1).getAsLong("pubdate"));
        // Unparseable text and a missing pubDate both leave the key null rather than 0.
        assertNull(items.get(2).getAsLong("pubdate"));
        assertNull(items.get(3).getAsLong("pubdate"));
    }

    @Test
    public void missingFieldsAreEmptyAndTheContentFallsBackToTheDescription() throws Exception {
        List<ContentValues> items = parse("<item></item>"
                + "<item><description><![CDATA[<p>Know <b>thyself</b>.</p>]]></description><enclosure url=\"http://a/b.mp3\"/></item>"
                + "<item><description>d</description><content:encoded>&lt;p&gt;c&lt;/p&gt;</content:encoded></item>", true);
        assertEquals(3, items.size());
        // An empty item still gets title, link, summary and content, each as an empty string
        // rather than null.
        assertEquals("", items.get(0).getAsString("title"));
        assertEquals("", items.get(0).getAsString("link"));
        assertEquals("", items.get(0).getAsString("summary"));
        assertEquals("", items.get(0).getAsString("content"));
        // Summary is the description with its HTML tags stripped. With no content:encoded, content
        // falls back to the raw description HTML.
        assertEquals("Know thyself.", items.get(1).getAsString("summary"));
        assertEquals("<p>Know <b>thyself</b>.</p>", items.get(1).getAsString("content"));
        // With mediaSupport on, the enclosure's url attribute becomes media_link.
        assertEquals("http://a/b.mp3", items.get(1).getAsString("media_link"));
        // content:encoded wins over the description, and its escaped entities are read back as
        // markup; the summary still comes from the description.
        assertEquals("<p>c</p>", items.get(2).getAsString("content"));
        assertEquals("d", items.get(2).getAsString("summary"));
    }
}
