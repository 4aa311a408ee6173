/*
 * Keeps a channel row for one feed in a content provider, decides whether that feed is stale,
 * starts YouTubeService to fetch it, and shows the channel's items through a CursorLoader.
 * refreshFeed inserts the channel, stores its id in channelId, and registers a response receiver
 * that also marks a fetch in progress; the processed broadcast removes it and stamps last_update.
 * onCreate runs refreshFeed before initLoader because the loader's query filters by channelId.
 * onPause drops both receivers and stops the service, and onResume registers again and retries a
 * non-forced refresh.
 */
package philosophy.quotes.dubapps;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

/**
 * Lists the items of one YouTube feed. YouTubeService fetches them, and this activity follows the
 * start and finish broadcasts for its own feedUrl.
 */
public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks {

	/**
	 * Turns on the refresh indicator when a feed-start broadcast names this activity's feedUrl.
	 */
	public class YouTubeStartReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			if ((url != null) && url.equals(feedUrl))
				startRefreshing();
		}

	}

	public class YouTubeResponseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean starting = intent.getBooleanExtra("STARTING", false);
			// A FEED_STARTING action skips the URL check and goes on to startRefreshing. For any
			// other action a missing or foreign URL is ignored, and only a STARTING of false ends
			// the refresh.
			if (!intent.getAction().equals("philosophy.quotes.dubapps.intent.action.FEED_STARTING")) {
				if ((url == null) || !url.equals(feedUrl))
					return;
				if (!starting) {
					// The fetch is done: the indicator goes off, the receiver is dropped, and the
					// finish time becomes last_update, so the five-minute window in refreshFeed
					// starts now.
					stopRefreshing();
					unregisterResponseReceiver();
					String lastUpdate = DateParser.formatNow();
					ContentResolver contentResolver = getContentResolver();
					ContentValues values = new ContentValues();
					values.put("last_update", lastUpdate);
					Uri uri = YouTubeContract.ChannelContract.CONTENT_URI;
					String[] selectionArgs = new String[] {"" + channelId};
					contentResolver.update(uri, values, "_id=?", selectionArgs);
					return;
				}
			}
			startRefreshing();
		}

	}

	int					titleResId;
	private String						feedUrl;
	/**
	 * Set when startRefreshing runs before the menu exists; onCreateOptionsMenu replays it.
	 */
	private boolean						refreshPending;

	/**
	 * Row id parsed from the URI that the insert in refreshFeed returns; it stays -1 until a row
	 * can be read back.
	 */
	private long						channelId;

	private MenuItem					refreshMenuItem;
	/**
	 * Non-null while a fetch is under way, and refreshFeed returns early in that case.
	 */
	private YouTubeResponseReceiver		responseReceiver;
	private YouTubeStartReceiver		startReceiver;

	public YouTubeActivityBase() {
		// -1 means not yet set. onCreate looks up the title, and refreshFeed sets the channel.
		titleResId = -1;
		channelId = -1;
	}

	private void registerStartReceiver() {
		// The null check stops a second registration when onCreate and onResume both call this.
		if (startReceiver == null) {
			IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.intent.action.FEED_STARTING");
			filter.addCategory("android.intent.category.DEFAULT");
			startReceiver = new YouTubeStartReceiver();
			registerReceiver(startReceiver, filter);
		}
	}

	protected abstract String getFeedUrl();

	public final void refreshFeed(boolean forceRefresh, boolean nextPage) {
		boolean updateRequired = false;
		// Nothing to do while a fetch is running or when there is no feed URL.
		if ((responseReceiver != null) || (feedUrl == null) || feedUrl.equals(""))
			return;
		ContentResolver contentResolver = getContentResolver();
		ContentValues values = new ContentValues();
		values.put("title", feedUrl);
		values.put("link", feedUrl);
		Uri uri = YouTubeContract.ChannelContract.CONTENT_URI;
		// The returned URI names the channel row, and channelId is parsed from it only if the row
		// can be read back.
		uri = contentResolver.insert(uri, values);
		String dateTime = DateParser.formatNow();
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		if ((cursor != null) && cursor.moveToFirst()) {
			channelId = ContentUris.parseId(uri);
			// A refresh is needed unless a readable last_update says otherwise; forced, null,
			// empty and unparsable values all leave it true.
			updateRequired = true;
			if (!forceRefresh) {
				String lastUpdate = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
				if ((lastUpdate != null) && !lastUpdate.equals("")) {
					Date lastUpdateTime = DateParser.parse(lastUpdate);
					if (lastUpdateTime != null) {
						Calendar newTime = Calendar.getInstance();
						newTime.setTime(lastUpdateTime);
						// Example: a last update at 10:00 gives a limit of 10:05. At 10:03 the
						// compare is positive and no refresh runs; at 10:07 it is negative and one
						// does.
						newTime.add(Calendar.MINUTE, 5);
						lastUpdateTime = newTime.getTime();
						Date dateTimeToCompare = DateParser.parse(dateTime);
						// Starting at -1 means a current time that fails to parse still counts as
						// stale.
						int compare = -1;
						if ((lastUpdateTime != null) && (dateTimeToCompare != null))
							compare = lastUpdateTime.compareTo(dateTimeToCompare);
						updateRequired = (compare < 0);
					}
				}
			}
			cursor.close();
		}
		if (updateRequired) {
			// Forced refreshes skip the onRefreshStarted hook.
			if (!forceRefresh)
				onRefreshStarted();
			IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.intent.action.FEED_PROCESSED");
			filter.addCategory("android.intent.category.DEFAULT");
			responseReceiver = new YouTubeResponseReceiver();
			registerReceiver(responseReceiver, filter);
			// Clearing last_update before the service starts means that, until the processed
			// broadcast stamps a new time, a later check finds no time and counts the feed as
			// stale.
			values =  new ContentValues();
			values.put("last_update", "");
			String[] selectionArgs = {"" + channelId};
			contentResolver.update(YouTubeContract.ChannelContract.CONTENT_URI, values, "_id=?", selectionArgs);
			Intent serviceIntent = new Intent(this, YouTubeService.class);
			serviceIntent.putExtra("URL", feedUrl);
			serviceIntent.putExtra("CHANNEL_ID", channelId);
			serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
			serviceIntent.putExtra("NEXT_PAGE", nextPage);
			startService(serviceIntent);
		} else {
			unregisterResponseReceiver();
		}
	}

	protected abstract void onRefreshStopped();

	protected abstract void onRefreshStarted();


	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

	public final void forceRefresh() {
		refreshFeed(true, false);
	}

	protected final void startRefreshing() {
		if (refreshMenuItem != null) {
			// Replaces the refresh item with the progress layout while the fetch runs.
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		} else {
			// The menu is not built yet, so the request is kept for onCreateOptionsMenu.
			refreshPending = true;
		}
	}

	protected final void stopRefreshing() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		onRefreshStopped();
		refreshPending = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedUrl = getFeedUrl();
		// A subclass may set titleResId before onCreate, and only -1 triggers the lookup.
		if (titleResId == -1)
			titleResId = ResourceLookup.getTitleResId(this);
		registerStartReceiver();
		refreshFeed(false, false);
		// Loader id 1 is the only id that onLoadFinished passes to the list.
		if ((feedUrl != null) && !feedUrl.equals(""))
			getSupportLoaderManager().initLoader(1, null, this);
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public android.support.v4.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		String[] projection = {"_id", "title", "video_id", "description", "pubdate", "thumb"};
		String channelIdStr = Long.toString(channelId);
		String selection = "channel_id = ?";
		String[] selectionArgs = {channelIdStr};
		String lastUpdate = null;
		// When a refresh date is stored under this channel id, the query keeps only items whose
		// last_update is at or after it.
		SharedPreferences sharedPreferences = getSharedPreferences("philosophy.quotes.dubapps.YouTubeRefreshDates", Context.MODE_PRIVATE);
		if (sharedPreferences != null)
			lastUpdate = sharedPreferences.getString(channelIdStr, null);
		if (lastUpdate != null) {
			selection = selection + " AND last_update >= ?";
			selectionArgs = new String[]{channelIdStr, lastUpdate};
		}
		return new android.support.v4.content.CursorLoader(this, YouTubeContract.ItemContract.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_options_menu, menu);
		refreshMenuItem = menu.findItem(R.id.refresh);
		// Replays a startRefreshing call that came before the menu existed.
		if (refreshPending)
			startRefreshing();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(android.support.v4.content.Loader loader, Object data) {
		Cursor result = (Cursor)data;
		if (loader.getId() == 1)
			swapCursor(result);
	}

	@Override
	public void onLoaderReset(android.support.v4.content.Loader loader) {
		swapCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.refresh:
				refreshFeed(true, false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (startReceiver != null) {
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		stopRefreshing();
		// The fetch stops along with the receivers, and onResume checks staleness again.
		stopService(new Intent(this, YouTubeService.class));
	}

	@Override
	public void onResume() {
		super.onResume();
		registerStartReceiver();
		refreshFeed(false, false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
