/*
 * Shows the stored entries of one RSS feed in a list and keeps them current by starting
 * RssService. loadFeed registers the feed's channel through the content provider and records its
 * id in channelId. It starts a refresh when asked to, or when the last update is more than five
 * minutes old, empty or unreadable. The CursorLoader created in onCreate then selects entries by
 * that id. Two receivers match broadcasts against feedUrl: one shows the refresh spinner, and the
 * other ends the refresh and stamps the channel's last_update. Subclasses supply the feed URL,
 * click behaviour, detail activity and progress hooks.
 */
package philosophy.quotes.dubapps;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * Base class for RSS feed list activities
 */
public abstract class RSSActivityBase extends AndromoRecyclerActivity
        implements LoaderManager.LoaderCallbacks, ListenerContracts.ItemListener,
            ListenerContracts.ShareListener {
    private static final String ACTION_FEED_STARTING = "philosophy.quotes.dubapps.intent.action.FEED_STARTING";
    private static final String ACTION_FEED_PROCESSED = "philosophy.quotes.dubapps.intent.action.FEED_PROCESSED";

    /**
     * -1 means no title resource yet; onCreate then looks one up, and openItem uses it for the
     * title passed to the detail screen.
     */
    int titleResId = -1;
    /**
     * -1 until loadFeed finds the channel row; the loader and the last_update writes select rows
     * by this id.
     */
    private long channelId = -1L;
    /**
     * This activity's feed URL, set in onCreate from getFeedUrl. Both receivers match broadcasts
     * against it.
     */
    private String feedUrl;
    /**
     * Null until onCreateOptionsMenu runs; until then, progress changes are deferred through
     * refreshPending.
     */
    private MenuItem refreshItem;
    //Track if refresh progress should be shown once the refresh item exists
    private boolean refreshPending;

    /**
     * Non-null exactly while registered: registerStartReceiver registers only when it is null, and
     * onPause unregisters and clears it.
     */
    private RSSStartReceiver startReceiver;
    /**
     * Non-null while a refresh started by loadFeed is awaited; loadFeed does nothing while it is
     * set, so this activity starts one refresh at a time.
     */
    private RSSResponseReceiver responseReceiver;

    /**
     * Read in openItem. The first two open the detail activity and differ only in the
     * OPEN_LINK_IN_APP extra; the last opens the link in a browser.
     */
    public enum ItemClickAction {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }

    private void registerStartReceiver() {
        if (startReceiver == null) {
            IntentFilter startFilter = new IntentFilter(ACTION_FEED_STARTING);
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, startFilter);
        }
    }

    protected abstract boolean isMediaSupported();
    protected abstract String getFeedUrl();
    protected abstract String getAnalyticsTitle();
    protected abstract String getAnalyticsType();
    protected abstract ItemClickAction getClickAction();
    protected abstract Class<?> getDetailActivityClass();
    protected abstract Intent createUpIntent();
    protected abstract void showFeedProgress();
    protected abstract void onFeedStopped();

    /** Activity methods **/
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getAnalyticsType();
    }

    @Override
    protected String getActivityTitleForAnalytics() {return getAnalyticsTitle();}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before loadFeed and the receivers, which all compare against it.
        feedUrl = getFeedUrl();
        //Get RSS feed title from ResourceLookup if not directly assigned by subclass
        if (this.titleResId == -1) {
            this.titleResId = ResourceLookup.getTitleResId(this);
        }

        // loadFeed runs before initLoader so channelId holds the channel's id when onCreateLoader
        // builds its selection; in the other order the loader would query channel_id -1.
        registerStartReceiver();
        loadFeed(false);

        // With no feed URL, loadFeed also skips, so nothing is loaded and no loader starts.
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        //Configure ad banner
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.refresh:
                //refresh feed data
                loadFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);
        //Enable progress indicator if refresh event came before Activity is ready
        if (refreshPending) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        //Configure ad banner
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        //In case Activity pauses before refresh events finish
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        // With both receivers gone and RssService stopped, an unfinished refresh leaves
        // last_update cleared by loadFeed, so the loadFeed in onResume starts the refresh again.
        unregisterResponseReceiver();
        hideRefreshProgress();
        stopService(new Intent(this, RssService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onCreate, so on first launch loadFeed runs twice; the second call
        // does nothing while a refresh from the first is pending.
        registerStartReceiver();
        loadFeed(false);
    }

    /** ListenerContracts.ItemListener methods **/
    @Override
    public final void openItem(Cursor cursor, int position) {
        // A negative position means no item is selected
        if (position >= 0) {
            // Reads the link from the cursor's current row; position is only passed on as an
            // extra, so the caller must have moved the cursor to the item.
            final String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            Intent intent = null;
            switch (getClickAction()) {
                case SHOW_RSS_CONTENT:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;
                case OPEN_LINK_IN_APP:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;
                // Leaves intent null, so no detail screen starts; a missing browser gives a short
                // error toast.
                case OPEN_LINK_IN_BROWSER:
                    try {
                        FeatureFlags.openInBrowser(this, link);
                    } catch (ActivityNotFoundException e1) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
            }
            if (intent != null) {
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                // The title comes from titleResId, which onCreate has already set.
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ResourceLookup.getPodcastName(this, this.titleResId));
                intent.putExtra("SUPPRESS_ADMOB", false);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", createUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId",
                        R.style.ActivityTheme_Rss_1577621476_61ef1294f1);
                try {
                    IntentLauncher.launch(this, intent);
                } catch (ActivityNotFoundException e2) {
                    //Error processing the item, just ignore it
                }
            }
        }
    }

    /** ListenerContracts.ShareListener methods **/
    @Override
    public final void shareItem(Cursor cursor, int position) {
        if (position >= 0) { // A negative position means no item is selected
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // getColumnIndexOrThrow throws if the cursor has no link column.
            final String linkText = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String shareLink = "";
            // For a link L the shared text is "L: "; an empty link shares an empty string.
            if (!linkText.equals("")) {
                shareLink = linkText + ": ";
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
        }
    }

    /** LoaderManager.LoaderCallbacks methods **/
    @Override
    public android.support.v4.content.Loader onCreateLoader(int id, Bundle args) {
        String[] projection = {
                "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb"
        };
        // channelId is read once, when the loader is created, so loadFeed must have set it
        // already; a later change needs a new loader to take effect.
        String selection = "channel_id = ?";
        String[] selectionArgs = {
                Long.toString(channelId)
        };
        return new android.support.v4.content.CursorLoader(this, FeedContract.Entry.CONTENT_URI, projection, selection,
                selectionArgs, null);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
        Cursor cursor = (Cursor)data;
        // Only loader 1, created in onCreate, feeds the list; other ids are ignored.
        if (loader.getId() == 1) {
            swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader loader ) {
        // Drops the cursor so the list no longer holds the one the loader is releasing.
        swapCursor(null);
    }

    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other feeds are ignored; the URL must equal feedUrl exactly.
            final String feed = intent.getStringExtra("URL");
            if (feed != null && feed.equals(feedUrl)) {
                showRefreshProgress();
            }
        }
    }

    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String feed = intent.getStringExtra("URL");
            final boolean starting = intent.getBooleanExtra("STARTING", false);
            // A start signal, by action or by STARTING true for this feed, shows progress. Any
            // other broadcast for this feed means the refresh ended, so progress is hidden, this
            // receiver is removed, and last_update is stamped with the current time, which starts
            // the five-minute wait in loadFeed.
            if (intent.getAction().equals(ACTION_FEED_STARTING)
                    || (starting && feed != null && feed.equals(feedUrl))) {
                showRefreshProgress();
            } else if (feed != null && feed.equals(feedUrl)) {
                hideRefreshProgress();
                unregisterResponseReceiver();
                // DateParser formats the time here and parses it in loadFeed, so both must agree
                // on the format.
                String lastUpdate = DateParser.formatNow();
                //Store last update date in internal ChannelsTable
                ContentResolver resolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("last_update", lastUpdate);
                String selection = "_id=?";
                String[] selectionArgs = new String[] {
                        "" + channelId
                };
                resolver.update(FeedContract.Channel.CONTENT_URI, values, selection, selectionArgs);
            }
        }
    }

    /** Feed methods **/
    public final void loadFeed(boolean reload) {
        // Skipped while a refresh is pending or when there is no feed URL.
        if (responseReceiver == null && feedUrl != null && !feedUrl.equals("")) {
            //Add feed source through content provider if not present or load existing channel id
            boolean updateNeeded = false;
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);
            Uri itemUri = resolver.insert(FeedContract.Channel.CONTENT_URI, values);
            String timeNow = DateParser.formatNow();
            Cursor cursor = resolver.query(itemUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                //Compare last update time to current time to see if we should update feed from its source
                channelId = ContentUris.parseId(itemUri);
                if (reload) {
                    updateNeeded = true;
                } else {
                    String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                    updateNeeded =  true;
                    if (lastUpdate != null && !lastUpdate.equals("")) {
                        Date lastUpdateDate = DateParser.parse(lastUpdate);
                        if (lastUpdateDate != null) {
                            Calendar calendar= Calendar.getInstance();
                            calendar.setTime(lastUpdateDate);
                            //Wait 5 minutes before updating
                            calendar.add(Calendar.MINUTE, 5);
                            Date triggerDate = calendar.getTime();
                            // Example: a last update at 10:00 gives a trigger of 10:05. At 10:03
                            // compareTo is positive and no refresh starts; at 10:06 it is negative
                            // and one does. If either date fails to parse, triggerCompare stays -1
                            // and the refresh goes ahead.
                            int triggerCompare = -1;
                            Date nowDate = DateParser.parse(timeNow);
                            if (triggerDate != null && nowDate != null) {
                                triggerCompare = triggerDate.compareTo(nowDate);
                            }
                            if (triggerCompare >= 0) {
                                //If not yet time, do not update
                                updateNeeded = false;
                            }
                        }
                    }
                }
            }
            if (cursor != null)
                cursor.close();
            if (updateNeeded) {
                //Show feed progress unless refresh was requested from the menu
                if (!reload) {
                    showFeedProgress();
                }
                //Filter for refresh feed complete broadcast
                IntentFilter refreshFeedFilter = new IntentFilter(ACTION_FEED_PROCESSED);
                refreshFeedFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                // Registered before the service starts, so the completion broadcast cannot arrive
                // before a receiver is listening.
                registerReceiver(responseReceiver, refreshFeedFilter);
                //Clear the channel's last update time
                ContentValues updateValues = new ContentValues();
                // Until the completion broadcast writes a new time, any loadFeed sees an empty
                // value and refreshes.
                updateValues.put("last_update", "");
                resolver.update(FeedContract.Channel.CONTENT_URI, updateValues, "_id=?",
                        new String[] {"" + channelId});
                //Start refresh service
                Intent intent = new Intent(this, RssService.class);
                intent.putExtra("URL", feedUrl);
                intent.putExtra("CHANNEL_ID", channelId);
                intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
                intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(intent);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    protected final void unregisterResponseReceiver() {
        // Null-checked and then cleared, so repeated calls from onPause, loadFeed and the receiver
        // unregister at most once.
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            // Replaces the refresh icon with the refresh_progress layout; hideRefreshProgress
            // restores it with a null action view.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            // onCreateOptionsMenu picks this up once the menu exists.
            refreshPending = true;
        }
    }

    protected final void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // Runs even when the menu item does not exist yet, so subclasses end their own progress
        // display either way.
        onFeedStopped();
        refreshPending = false;
    }
}
