package philosophy.quotes.dubapps;

import android.database.Cursor;
import android.view.View;

/**
 * The YouTube screen: the videos of the channel feed at R.string.YouTube_1583911027_a4e6c2b91f_feed_url. A tap
 * opens the video's watch page outside the app.
 */
public class YouTube_1583911027_a4e6c2b91f extends YouTubeActivityBase implements ListenerContracts.ItemListener {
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.YouTube_1583911027_a4e6c2b91f_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getFeedUrl() {
        return getString(R.string.YouTube_1583911027_a4e6c2b91f_feed_url);
    }

    /**
     * The channel's first load shows a spinner in place of the list until onRefreshStopped.
     */
    @Override
    protected void onRefreshStarted() {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRefreshStopped() {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }

    @Override
    public void openItem(Cursor cursor, int position) {
        // A negative position means no item.
        if (position >= 0) {
            FeatureFlags.openInBrowser(this, getString(R.string.youtube_watch_url, cursor.getString(cursor.getColumnIndexOrThrow("video_id"))));
        }
    }
}
