/*
 * A list screen for one RSS feed, made by filling in the hooks of RSSActivityBase: the layout, the
 * feed address and analytics strings come from resources, a tapped item opens in
 * RSSDetailActivity, and a progress view is shown and hidden around the feed load. Its only state
 * is the helper used for the parent-reachability check.
 */
package philosophy.quotes.dubapps;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

/**
 * The RSS feed screen: the items of the feed at R.string.Rss_1577621476_61ef1294f1_feed_url. A tap
 * shows the item's content in RSSDetailActivity.
 */
public class Rss_1577621476_61ef1294f1 extends RSSActivityBase {
    private final AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    @Override
    protected void setContentView() {
        setContentView(R.layout.feed_list);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen counts as reachable is left to the helper, asked with the key
        // "material".
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isMediaSupported() {
        return true;
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.Rss_1577621476_61ef1294f1_feed_url);
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.Rss_1577621476_61ef1294f1_activity_title);
    }

    @Override
    protected String getAnalyticsType() {
        return "RSS";
    }

    @Override
    protected ItemClickAction getClickAction() {
        return ItemClickAction.SHOW_RSS_CONTENT;
    }

    @Override
    protected Class<?> getDetailActivityClass() {
        return RSSDetailActivity.class;
    }

    @Override
    protected Intent createUpIntent() {
        // Up navigation builds an intent for this same screen class.
        return new Intent(this, Rss_1577621476_61ef1294f1.class);
    }

    /**
     * The feed's first load shows a spinner in place of the list until onFeedStopped.
     */
    @Override
    protected void showFeedProgress() {
        // Both progress hooks look up R.id.progress each time, so feed_list must contain a view
        // with that id, or findViewById returns null and these calls throw.
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFeedStopped() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feed_options_menu, menu);
        // The feed menu is inflated first, and the base class's return value then decides whether
        // the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }
}
