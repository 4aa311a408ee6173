package philosophy.quotes.dubapps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The podcast's episode list. The list comes from its PlaylistManager: the saved playlist file,
 * or else the podcast's feed, expanded and saved again on Refresh. A tap opens the episode's
 * screen; a long press offers the episode's track info.
 */
public class Podcast_1587046070_29688cee84 extends AndromoActivity
		implements PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterContextListener
{
	private Playlist playlist;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private final Handler handler = new Handler();

	private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The group id of the context-menu entry. The item id holds the playlist row.
	 */
	private static final int MENU_GROUP_SHOW_DATA = 6;

	TrackTask currentLoader;
	AudioItem pendingItem;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int trackInfoScrollY;
	/**
	 * The last station uri whose status page could not be read, so it is not looked up again.
	 */
	volatile String lastBad7Html;
	boolean trackInfoVisible;
	private View trackInfoView;

	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_DOWNLOAD_TRACK_INFO = 3;

	/**
	 * The PLAY intent for a track, for whoever plays it later, such as a finished download. The
	 * caller chooses the request code, so that intents for different tracks are not merged.
	 */
	static PendingIntent createPendingIntent(Context context, Playlist playlist, int trackIndex, String titleForAnalytics, int requestCode)
	{
		Intent intent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the podcast player, as the episode screen sets it.
		intent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1587046070_29688cee84_PlaylistManager.getActionPrefix());

		if (titleForAnalytics != null && !titleForAnalytics.isEmpty())
		{
			intent.putExtra("philosophy.quotes.dubapps.extra.TITLE", titleForAnalytics);
		}

		// The service loads the saved playlist through this intent when it does not hold it.
		Intent loadIntent = Podcast_1587046070_29688cee84_PlaylistManager.createLoadIntent(context, "Podcast_1587046070_29688cee84_playlist.json");
		intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * True only for a non-null uri that differs from the last one recorded in lastBad7Html.
	 */
	private boolean isNotLastBad7Html(String uri)
	{
		return uri != null && !uri.equals(lastBad7Html);
	}

	private void startRefreshProgress()
	{
		// Without the menu item, the request is carried out in onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		progressWhenReady = false;
	}

	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent load = new Intent("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.action.LOAD", null, this, Podcast_1587046070_29688cee84_PlaylistManager.class);
		load.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587046070_29688cee84_playlist.json");
		load.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(load);
	}

	private void savePlaylist()
	{
		Intent save = new Intent("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.action.SAVE", null, this, Podcast_1587046070_29688cee84_PlaylistManager.class);
		save.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587046070_29688cee84_playlist.json");
		// The playlist to save is handed over before the service starts.
		Podcast_1587046070_29688cee84_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	/**
	 * Builds the list again from the podcast's feed; the manager saves it after expanding.
	 */
	private void reloadPlaylist()
	{
		Intent reloadIntent = new Intent("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1587046070_29688cee84_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast_1587046070_29688cee84/podcast_playlist";
		builder.className = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84_Episode";
		Podcast_1587046070_29688cee84_PlaylistManager.setCurrentPlaylist(builder.build());
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1587046070_29688cee84_track_files);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1587046070_29688cee84_track_titles);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1587046070_29688cee84_track_descriptions);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1587046070_29688cee84_track_types);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587046070_29688cee84_playlist.json");
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(reloadIntent);
		startRefreshProgress();
	}

	private void refreshAdapter()
	{
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, null, R.layout.podcast_list_row_podcast_1587046070_29688cee84));
		}
		else
		{
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				Playlist newPlaylist = Podcast_1587046070_29688cee84_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					refreshAdapter();
					// A playlist that came from a load is written back at once.
					savePlaylist();
				}
			}
			else if ("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale file falls back to the feed.
				reloadPlaylist();
			}
			else if ("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist newPlaylist = Podcast_1587046070_29688cee84_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					refreshAdapter();
				}

				stopRefreshProgress();
			}
			else if ("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion failure ends the refresh spinner.
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("philosophy.quotes.dubapps.PlaylistManager.extra.STATUS")))
				{
					stopRefreshProgress();
				}
			}
		}
	}

	@Override
	public void onEpisodeOpen(int trackIndex)
	{
		// Negative rows, such as a click outside any item, are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast_1587046070_29688cee84_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen receives only the track index, so the playlist is published first.
		Podcast_1587046070_29688cee84_PlaylistManager.setCurrentPlaylist(playlist);
		startActivity(intent);
	}

	@Override
	public void onEpisodeContextMenu(ContextMenu menu, int row)
	{
		if (playlist != null && playlist.isValidIndex(row))
		{
			menu.setHeaderTitle(playlist.getItem(row).title);
			menu.add(MENU_GROUP_SHOW_DATA, row, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		if (menuItem.getGroupId() == MENU_GROUP_SHOW_DATA && playlist != null)
		{
			// The lookup itself starts in onPrepareDialog when the progress dialog is shown.
			pendingItem = playlist.getItem(menuItem.getItemId());
			showDialog(DIALOG_DOWNLOAD_TRACK_INFO);
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	@Override
	protected Dialog onCreateDialog(int dialogType)
	{
		switch (dialogType)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								trackInfoVisible = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								trackInfoVisible = false;
							}
						});

				return builder.create();
			}

			case DIALOG_DOWNLOAD_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the lookup, so the next request builds a fresh dialog.
						if (currentLoader != null)
						{
							currentLoader.cancel(true);
							currentLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

			default:
			{
				return super.onCreateDialog(dialogType);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog)
	{
		super.onPrepareDialog(dialogType, dialog);

		switch (dialogType)
		{
			case DIALOG_TRACK_INFO:
			{
				if (trackInfoVisible && trackInfoView != null)
				{
					((TextView) trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0 ?
							infoTitle :
							getString(R.string.track_has_no_title));
					showTrackInfoSection(infoArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
					showTrackInfoSection(infoAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
					showTrackInfoSection(infoYear, R.id.year_heading, R.id.year_line, R.id.year_text);
					showTrackInfoSection(infoShoutcast, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
					showTrackInfoSection(infoDescription, R.id.description_heading, R.id.description_line, R.id.description_text);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

					// Posted so the scroll runs after the layout pass.
					scrollView.post(new Runnable()
					{
						@Override
						public void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}

				break;
			}

			case DIALOG_DOWNLOAD_TRACK_INFO:
			{
				final AudioItem item = pendingItem;

				if (item == null)
				{
					handler.post(new TrackInfoToastRunnable(this));
					Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
				}
				else if (item.source.isLive())
				{
					// A station is looked up only when its status page has not failed before.
					if (isNotLastBad7Html(item.uri))
					{
						MediaResolver mediaResolver = new MediaResolver(new StationInfoListener(this, item));
						currentLoader = mediaResolver;
						mediaResolver.execute(item.uri);
					}
					else
					{
						displayTrackInfo(item, PlaybackResult.unknown());
					}
				}
				else if (item.isAsset())
				{
					AssetResolver assetResolver = new AssetResolver(new TrackInfoMetadataListener(this, item));
					currentLoader = assetResolver;

					try
					{
						// Asset uris are relative to the playlist folder.
						String folder = playlist.folder;
						assetResolver.execute(getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri));
					}
					catch (IOException e)
					{
						// The dialog still opens, showing the item's own title and description.
						handler.post(new TrackInfoLoadFailedRunnable(this, item));
					}
				}
				else
				{
					StreamResolver streamResolver = new StreamResolver(new TrackInfoMetadataListener(this, item));
					currentLoader = streamResolver;
					streamResolver.execute(item.uri);
				}

				break;
			}
		}
	}

	/**
	 * Shows one section of the track info dialog with its heading and rule, or hides all three
	 * when the text is empty.
	 */
	private void showTrackInfoSection(String text, int headingId, int lineId, int textId)
	{
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	/**
	 * Shows the track info of a station: its name under the item's title and its status in the
	 * comment section, or only the item's title and description when there is no status.
	 */
	void displayTrackInfo(final AudioItem item, final PlaybackResult result)
	{
		forgetLookup();
		forgetPendingItem();

		// Posted, because this may run while the progress dialog is being shown.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
				String stationInfo = "";

				if (result != null && result != PlaybackResult.unknown())
				{
					String sep = System.getProperty("line.separator");
					infoTitle = result.getDescription().length() > 0 ? item.title + sep + sep + result.getDescription() : item.title;
					stationInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
					stationInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep;
					stationInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + sep;
					stationInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + sep;
					stationInfo += getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					infoTitle = item.title;
				}

				infoShoutcast = stationInfo;
				infoArtist = "";
				infoAlbum = "";
				infoYear = "";
				infoDescription = item.description;
				resetTrackInfoScroll();
				trackInfoVisible = true;
				showDialog(DIALOG_TRACK_INFO);
				Analytics.trackEvent("Podcast", "Show Track Info", isNotLastBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

	/**
	 * The lookup has ended: its task is no longer running.
	 */
	void forgetLookup()
	{
		currentLoader = null;
	}

	/**
	 * The track info fields are set: the dialog opens them at the top.
	 */
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The item whose track info was waiting for its lookup is no longer waiting.
	 */
	void forgetPendingItem()
	{
		pendingItem = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.podcast_list_options_menu, menu);
		// This list offers Refresh only.
		menu.removeItem(R.id.share);
		menu.removeItem(R.id.goto_current_track);
		menu.removeItem(R.id.stop);
		menu.removeItem(R.id.repeat_mode);
		menu.removeItem(R.id.preferences);
		refreshMenuItem = menu.findItem(R.id.refresh);

		// A spinner requested before the menu existed is started now.
		if (progressWhenReady)
		{
			startRefreshProgress();
		}

		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			reloadPlaylist();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast_1587046070_29688cee84");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1587046070_29688cee84_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// A load or expansion already running delivers its playlist to the receiver registered
		// in onStart. A saved playlist is used for a day.
		if (!Podcast_1587046070_29688cee84_PlaylistManager.isLoadingOrExpanding(this))
		{
			loadPlaylist(86400000L);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		if (playlistReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		stopRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		// The running lookup's result is meant for this activity's dialog.
		if (currentLoader != null)
		{
			currentLoader.cancel(true);
			currentLoader = null;
		}

		super.onDestroy();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast_1587046070_29688cee84_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Listener for AudioItem resolution
	static final class StationInfoListener implements MediaResolver.MediaListener {
		final Podcast_1587046070_29688cee84 podcast;
		final AudioItem item;
		StationInfoListener(Podcast_1587046070_29688cee84 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		/**
		 * Other error codes are dropped here, and lastBad7Html keeps its previous value.
		 */
		@Override
		public final void onError(String uri, int errorCode) {
			// Keep the uri of a station whose status page could not be read
			if (errorCode == MediaResolver.ERROR_BAD_STATUS_PAGE || errorCode == MediaResolver.ERROR_NO_STATUS_PAGE) {

				podcast.lastBad7Html = uri;
			}
		}

		@Override
		public final void onResult(String uri, PlaybackResult result) {
			// Hands the result back together with the item this listener was created for.
			podcast.displayTrackInfo(item, result);
		}
	}

	// Listener for loaded track metadata
	static final class TrackMetadataListener implements MetadataListener {
		final Podcast_1587046070_29688cee84 podcast;
		final AudioItem item;
		TrackMetadataListener(Podcast_1587046070_29688cee84 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {

			// Update UI
			podcast.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
			podcast.forgetLookup();
			podcast.infoTitle = item.title;
			// Null metadata blanks artist, album and year, so values from a previous track are not
			// shown.
			if (metadata != null) {
				podcast.infoArtist = metadata.artist;
				podcast.infoAlbum = metadata.album;
				podcast.infoYear = metadata.genre;
			} else {
				podcast.infoArtist = "";
				podcast.infoAlbum = "";
				podcast.infoYear = "";
			}
			// The station info is always cleared, whether or not metadata arrived.
			podcast.infoShoutcast = "";
			podcast.infoDescription = item.description;
			podcast.resetTrackInfoScroll();
			podcast.trackInfoVisible = true;
			podcast.forgetPendingItem();
			// The progress dialog is removed first, and the track info dialog is shown only after all
			// fields are set.
			podcast.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent(
					"Podcast", "Show Track Info", "MediaMetadata");
		}
	}

	static final class TrackInfoLoadFailedRunnable implements Runnable {
		final Podcast_1587046070_29688cee84 podcast;
		final AudioItem item;
		TrackInfoLoadFailedRunnable(Podcast_1587046070_29688cee84 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		@Override
		public final void run() {

			// Update UI
			podcast.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
			podcast.forgetLookup();
			// Unlike the metadata listener, this calls forgetPendingItem before the fields are filled.
			podcast.forgetPendingItem();
			podcast.infoTitle = item.title;
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoYear = "";
			podcast.infoShoutcast = "";
			podcast.infoDescription = item.description;
			podcast.resetTrackInfoScroll();
			podcast.trackInfoVisible = true;
			podcast.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent(
					"Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	static final class TrackInfoToastRunnable implements Runnable {
		final Podcast_1587046070_29688cee84 podcast;
		TrackInfoToastRunnable(Podcast_1587046070_29688cee84 podcast) {
			this.podcast = podcast;
		}

		@Override
		public final void run() {

			// Update UI
			podcast.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
			Toast.makeText(podcast, R.string.unable_to_get_track_info, 
					Toast.LENGTH_LONG).show();
		}
	}
}
