/*
 * Shows the entries of one feed channel as pages the user can swipe through. onCreate queries
 * their titles and content into a cursor that stays open while the activity lives. The pager
 * adapter moves that shared cursor to each page it builds, and onDestroy closes it. The remaining
 * overrides set the base activity's toolbar, parent navigation and analytics labels.
 */
package philosophy.quotes.dubapps;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

/**
 * The content of a feed's items, one page each, as RSSActivityBase opens it: the items of the
 * channel CHANNELID, in the list's order, starting at POSITION, each page an ExtendedWebView with
 * the item's title and content. It takes the list's theme (ThemeResourceId) and title
 * (FEED_LIST_ACTIVITY_TITLE); Up returns to the list.
 */
public class RSSDetailActivity extends AndromoActivity {
    private final AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it is in effect before any view is
        // inflated.
        setTheme(getIntent().getIntExtra("ThemeResourceId", R.style.AppTheme));
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("FEED_LIST_ACTIVITY_TITLE"));
        // Without a CHANNELID extra the argument is "-1", so the cursor can come back empty and
        // the pager then has no pages. A null sort order leaves the order to the provider. Columns
        // 0 and 1 below follow this projection's order.
        this.cursor = getContentResolver().query(FeedContract.Entry.CONTENT_URI, new String[] {"title", "content"},
                "channel_id = ?", new String[] {Long.toString(getIntent().getLongExtra("CHANNELID", -1L))}, null);
        WebViewPager pager = (WebViewPager) findViewById(R.id.pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return cursor.getCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The cursor is shared, so both reads must come right after this move. The title
                // is HTML-escaped, so "A & B" becomes "A &amp; B", while the content is inserted
                // as raw HTML.
                cursor.moveToPosition(position);
                ExtendedWebView page = new ExtendedWebView(RSSDetailActivity.this);
                page.loadDataWithBaseURL(null, "<h2>" + TextUtils.htmlEncode(cursor.getString(0)) + "</h2>" + cursor.getString(1),
                        "text/html", "utf-8", null);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object page) {
                container.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                // instantiateItem returns the page view itself as the key, so an identity check is
                // enough here.
                return view == page;
            }
        });
        // This runs after the adapter is set, so that the requested page exists. A missing
        // POSITION extra opens the first page.
        pager.setCurrentItem(getIntent().getIntExtra("POSITION", 0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The pager reads from this cursor, so it is closed only once the activity is being
        // destroyed.
        this.cursor.close();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_detail);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Item";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getIntent().getStringExtra("FEED_LIST_ACTIVITY_TITLE");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
