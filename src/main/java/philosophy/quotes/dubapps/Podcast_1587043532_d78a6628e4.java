package philosophy.quotes.dubapps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The episode list of a podcast: the playlist is loaded from its saved file, or expanded from the
 * podcast's feed, by Podcast_1587043532_d78a6628e4_PlaylistManager. A tap opens the episode
 * screen; a long press offers the track-info dialog, built through the listener classes nested
 * at its end.
 */
public class Podcast_1587043532_d78a6628e4 extends AndromoActivity
		implements PlaylistAdapter.AdapterClickListener,
		PlaylistAdapter.AdapterContextListener
{
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;
	private final Handler handler = new Handler();

	private static AndromoActivity.ActivityHelper navHelper = new AndromoActivity.ActivityHelper();
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Group id of the track-info entry of the context menu. Its item id holds the playlist row.
	 */
	private static final int MENU_GROUP_SHOW_DATA = 6;

	static PendingIntent createDownloadIntent(Context context, Playlist playlist, int trackIndex, String titleForAnalytics, int requestCode)
	{
		// The caller chooses the request code. PendingIntent matching ignores extras, so two play
		// intents that differ only in TRACK_INDEX need different request codes.
		Intent intent = createPlayIntent(context, playlist, trackIndex, titleForAnalytics);
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);

		return pendingIntent;
	}

	private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String titleForAnalytics)
	{
		Intent intent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
		// Player type 2 is the podcast player, as the episode screen sets it.
		intent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1587043532_d78a6628e4_PlaylistManager.getActionPrefix());

		if (titleForAnalytics != null && !titleForAnalytics.isEmpty())
		{
			intent.putExtra("philosophy.quotes.dubapps.extra.TITLE", titleForAnalytics);
		}

		// The play intent also carries a pending load of the saved playlist file, so whoever sends
		// the play intent can have the playlist reloaded.
		Intent loadIntent = Podcast_1587043532_d78a6628e4_PlaylistManager.createLoadIntent(context, "Podcast_1587043532_d78a6628e4_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return intent;
	}

	private void startRefreshProgress()
	{
		// Without the menu item, the request is remembered in progressWhenReady and carried out in
		// onCreateOptionsMenu.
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
		Intent load = new Intent("philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.action.LOAD", null, Podcast_1587043532_d78a6628e4.this, Podcast_1587043532_d78a6628e4_PlaylistManager.class);
		load.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587043532_d78a6628e4_playlist.json");
		load.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(load);
	}

	private void savePlaylist()
	{
		Intent save = new Intent("philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.action.SAVE", null, Podcast_1587043532_d78a6628e4.this, Podcast_1587043532_d78a6628e4_PlaylistManager.class);
		save.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587043532_d78a6628e4_playlist.json");
		// The playlist to save is handed over through setCurrentPlaylist before the service starts.
		Podcast_1587043532_d78a6628e4_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private void reloadPlaylist()
	{
		Intent reloadIntent = new Intent("philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1587043532_d78a6628e4_PlaylistManager.class);
		// An empty list with this podcast's name and episode class; the manager fills it from the
		// resource arrays sent below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Podcast_1587043532_d78a6628e4/podcast_playlist_1";
		builder.className = "philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4_Episode";
		Podcast_1587043532_d78a6628e4_PlaylistManager.setCurrentPlaylist(builder.build());
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1587043532_d78a6628e4_track_files);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1587043532_d78a6628e4_track_titles);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1587043532_d78a6628e4_track_descriptions);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1587043532_d78a6628e4_track_types);
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Podcast_1587043532_d78a6628e4_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED handler does not save.
		reloadIntent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(reloadIntent);
		startRefreshProgress();
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean loaded = "philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);

			if (loaded || "philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist newPlaylist = Podcast_1587043532_d78a6628e4_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null)
				{
					Podcast_1587043532_d78a6628e4.this.playlist = newPlaylist;
					Podcast_1587043532_d78a6628e4.this.refreshAdapter();
				}

				// A playlist that came from a load is written back at once; an expanded one is
				// saved by the manager, and its refresh spinner stops.
				if (loaded)
				{
					Podcast_1587043532_d78a6628e4.this.savePlaylist();
				}
				else
				{
					Podcast_1587043532_d78a6628e4.this.stopRefreshProgress();
				}
			}
			else if ("philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or stale file falls back to a full rebuild from the feed.
				Podcast_1587043532_d78a6628e4.this.reloadPlaylist();
			}
			else if ("philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("philosophy.quotes.dubapps.PlaylistManager.extra.STATUS");

				// Only an expansion failure ends the refresh spinner.
				if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)
				{
					Podcast_1587043532_d78a6628e4.this.stopRefreshProgress();
				}
			}
		}
	}

	private void refreshAdapter()
	{
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, null, R.layout.podcast_list_row_podcast_1587043532_d78a6628e4));
		}
		else
		{
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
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

		Intent episodeIntent = new Intent(this, Podcast_1587043532_d78a6628e4_Episode.class);
		// CLEAR_TOP brings back an existing episode screen instead of stacking another one.
		episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeIntent.putExtra("TRACK_INDEX", trackIndex);
		// The episode screen receives only the track index, so the playlist it indexes into is
		// published first.
		Podcast_1587043532_d78a6628e4_PlaylistManager.setCurrentPlaylist(playlist);
		AdLoader.loadInterstitial(this, new DelayedStart(this, episodeIntent));
	}

	@Override
	public void onEpisodeContextMenu(ContextMenu menu, int row)
	{
		if (this.playlist != null && this.playlist.isValidIndex(row))
		{
			menu.setHeaderTitle(this.playlist.getItem(row).title);
			menu.add(MENU_GROUP_SHOW_DATA, row, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		if (menuItem.getGroupId() == MENU_GROUP_SHOW_DATA && this.playlist != null)
		{
			AudioItem item = this.playlist.getItem(menuItem.getItemId());

			if (item != null)
			{
				// The item is kept in pendingItem, and the lookup itself starts in onPrepareDialog
				// when the dialog is shown.
				this.pendingItem = item;
				showDialog(DIALOG_DOWNLOAD_TRACK_INFO);
			}

			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	volatile String lastBad7Html;
	boolean trackInfoShown;
	AudioItem pendingItem;
	TrackTask currentLoader;
	private View trackInfoView;

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DOWNLOAD_TRACK_INFO = 3;
	static final String BUNDLE_TRACK_INFO_SHOWN = "TrackInfoShown";

	@Override
	protected Dialog onCreateDialog(int dialogType)
	{
		Dialog dialog = null;

		switch (dialogType)
		{
			case DIALOG_TRACK_INFO:
			{
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// trackInfoShown is cleared on dismiss or cancel, so a restore does
								// not reopen the dialog.
								Podcast_1587043532_d78a6628e4.this.trackInfoShown = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Podcast_1587043532_d78a6628e4.this.trackInfoShown = false;
							}
						});

				dialog = builder.create();
				break;
			}

			case DIALOG_DOWNLOAD_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so the next request builds a fresh one.
						if (Podcast_1587043532_d78a6628e4.this.currentLoader != null)
						{
							Podcast_1587043532_d78a6628e4.this.currentLoader.cancel(true);
						}

						forgetLookup();
						removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(dialogType);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogType, Dialog dialog)
	{
		super.onPrepareDialog(dialogType, dialog);

		switch (dialogType)
		{
			case DIALOG_TRACK_INFO:
			{
				// The info view is filled only while trackInfoShown is set. Each section is hidden
				// together with its heading and rule when its text is empty.
				if (this.trackInfoShown && this.trackInfoView != null)
				{
					TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					titleTextView.setText(this.trackTitle != null && this.trackTitle.length() > 0 ?
							this.trackTitle :
							getString(R.string.track_has_no_title));
					showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackArtist);
					showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackAlbum);
					showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackYear);
					showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackShoutcast);
					showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackDescription);
				}

				break;
			}

			case DIALOG_DOWNLOAD_TRACK_INFO:
			{
				// onPrepareDialog runs on every showDialog, so the lookup starts here each time the
				// progress dialog is shown.
				final AudioItem item = this.pendingItem;

				if (item == null)
				{
					// No pending item, for example after a restore lost it: close the progress
					// dialog and report it instead of leaving it spinning.
					this.handler.post(new TrackInfoToastRunnable(this));
				}
				else if (item.source.isLive())
				{
					// Station info for a live item is looked up only when its uri is not the last
					// one whose status page failed. Otherwise the dialog opens with no station data.
					if (item.uri != null && !item.uri.equals(this.lastBad7Html))
					{
						MediaResolver mediaResolver = new MediaResolver(new StationInfoListener(this, item));
						this.currentLoader = mediaResolver;
						mediaResolver.execute(new String[]{item.uri});
					}
					else
					{
						displayTrackInfo(item, PlaybackResult.unknown());
					}
				}
				else if (item.isAsset())
				{
					AssetResolver assetResolver = new AssetResolver(new TrackMetadataListener(this, item));
					this.currentLoader = assetResolver;

					try
					{
						// Asset uris are relative to the playlist folder.
						String assetPath = item.uri;
						String folder = playlist.folder;

						if (folder != null && !"".equals(folder))
						{
							assetPath = folder + "/" + assetPath;
						}

						AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
						assetResolver.execute(new AssetFileDescriptor[]{descriptor});
					}
					catch (IOException e)
					{
						// On failure the dialog still opens, showing only the item's own title and
						// description.
						this.handler.post(new TrackInfoLoadFailedRunnable(this, item));
					}
				}
				else
				{
					StreamResolver streamResolver = new StreamResolver(new TrackMetadataListener(this, item));
					this.currentLoader = streamResolver;
					streamResolver.execute(new String[]{item.uri});
				}

				break;
			}
		}
	}

	private void showTrackInfoSection(int headingId, int lineId, int textId, String text)
	{
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		TextView textView = (TextView) this.trackInfoView.findViewById(textId);
		textView.setText(text);
		textView.setVisibility(visibility);
		this.trackInfoView.findViewById(headingId).setVisibility(visibility);
		this.trackInfoView.findViewById(lineId).setVisibility(visibility);
	}

	void displayTrackInfo(final AudioItem item, final PlaybackResult result)
	{
		// The lookup is forgotten at once. The dialogs change on the handler, since this may run
		// while the progress dialog is being prepared.
		forgetLookup();
		this.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
				String stationInfo = "";

				if (result != null && result != PlaybackResult.unknown())
				{
					String sep = System.getProperty("line.separator");
					// The station name goes under the item title after one blank line.
					trackTitle = result.getDescription().length() > 0 ? item.title + sep + sep + result.getDescription() : item.title;
					stationInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
					stationInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep;
					stationInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + sep;
					stationInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + sep;
					stationInfo += getString(R.string.metadata_bitrate, result.bitrate);
				}
				else
				{
					trackTitle = item.title;
				}

				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
				trackShoutcast = stationInfo;
				trackDescription = item.description;
				storeTrackInfoToPreferences();
				trackInfoShown = true;
				showDialog(DIALOG_TRACK_INFO);
				Analytics.trackEvent("Podcast", "Show Track Info", item.uri.equals(lastBad7Html) ? "Invalid 7.html" : "Valid 7.html");
			}
		});
	}

	/**
	 * Forgets the finished lookup and its item.
	 */
	void forgetLookup()
	{
		this.currentLoader = null;
		this.pendingItem = null;
	}

	/**
	 * Keeps the track info in this activity's preferences, from which onCreate takes it back when
	 * the dialog comes back after a restart.
	 */
	void storeTrackInfoToPreferences()
	{
		getPreferences(MODE_PRIVATE).edit()
				.putString("trackTitle", this.trackTitle)
				.putString("trackArtist", this.trackArtist)
				.putString("trackAlbum", this.trackAlbum)
				.putString("trackYear", this.trackYear)
				.putString("trackGenre", this.trackShoutcast)
				.putString("trackDescription", this.trackDescription)
				.commit();
	}

	/**
	 * Keeps the player state and current track of the list, beside the track info.
	 */
	void savePausedState()
	{
		if (this.playlist != null)
		{
			getPreferences(MODE_PRIVATE).edit()
					.putString("playerState", this.playlist.state.name())
					.putInt("currentTrack", this.playlist.getCurrentIndex())
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.feed_options_menu, menu);
		this.refreshMenuItem = menu.findItem(R.id.refresh);

		// A spinner requested before the menu existed is started now that the item is available.
		if (this.progressWhenReady)
		{
			this.startRefreshProgress();
		}

		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			reloadPlaylist();
			Analytics.trackEvent("Podcast", "Refresh", "Podcast_1587043532_d78a6628e4");
			return true;
		}

		return super.onOptionsItemSelected(item);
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
		return getString(R.string.Podcast_1587043532_d78a6628e4_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(Podcast_1587043532_d78a6628e4.this);
		setToolbarTitle(R.string.Podcast_1587043532_d78a6628e4_activity_title);
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The track-info dialog comes back after a restart with the info kept in the preferences.
		if (savedInstanceState != null && savedInstanceState.getBoolean(BUNDLE_TRACK_INFO_SHOWN))
		{
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			this.trackTitle = preferences.getString("trackTitle", null);
			this.trackArtist = preferences.getString("trackArtist", null);
			this.trackAlbum = preferences.getString("trackAlbum", null);
			this.trackYear = preferences.getString("trackYear", null);
			this.trackShoutcast = preferences.getString("trackGenre", null);
			this.trackDescription = preferences.getString("trackDescription", null);
			this.trackInfoShown = true;
		}

		// If the playlist manager is already loading or expanding, no new load starts. Its
		// broadcast delivers the playlist to the receiver registered in onStart.
		if (!Podcast_1587043532_d78a6628e4_PlaylistManager.isLoadingOrExpanding(Podcast_1587043532_d78a6628e4.this))
		{
			// A saved copy is used when it is no more than a day (86,400,000 ms) old.
			loadPlaylist(86400000L);
		}
		else if (Podcast_1587043532_d78a6628e4_PlaylistManager.isExpanding(Podcast_1587043532_d78a6628e4.this))
		{
			// The spinner is shown only for an expansion in progress, not for a plain load.
			this.startRefreshProgress();
		}
	}

	@Override
	public void onDestroy()
	{
		// Cancel the running track-info lookup, since its result is meant for this activity's
		// dialog.
		if (this.currentLoader != null)
		{
			this.currentLoader.cancel(true);
		}

		forgetLookup();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(BUNDLE_TRACK_INFO_SHOWN, this.trackInfoShown);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The receiver is registered once per start. onStop unregisters it and nulls the field so
		// the next onStart registers it again.
		if (this.playlistReceiver == null)
		{
			IntentFilter receiverFilter = new IntentFilter("philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			this.localBroadcastManager.registerReceiver(this.playlistReceiver, receiverFilter);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// Clears the refresh spinner and any deferred start of it.
		stopRefreshProgress();
	}

	/**
	 * The event listener class used to display a podcast track info dialog.
	 */
	static final class StationInfoListener implements MediaResolver.MediaListener {
		final Podcast_1587043532_d78a6628e4 podcast; // The Podcast instance.
		final AudioItem item; // The AudioItem that has been prepared.

		StationInfoListener(Podcast_1587043532_d78a6628e4 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		/**
		 * Only a missing or bad status page records the uri. Any other code is ignored, and no error
		 * leads to a dialog or toast here.
		 */
		@Override
		public void onError(String uri, int errorCode) {
			// Remember the uri of the station whose status page could not be read.
			if ((errorCode == MediaResolver.ERROR_BAD_STATUS_PAGE) || (errorCode == MediaResolver.ERROR_NO_STATUS_PAGE))
				podcast.lastBad7Html = uri;
		}

		@Override
		public void onResult(String uri, PlaybackResult result) {
			podcast.displayTrackInfo(item, result);
		}
	}

	/**
	 * The metadata listener class used to display a podcast track info dialog.
	 */
	static final class TrackMetadataListener implements MetadataListener {

		final Podcast_1587043532_d78a6628e4 podcast; // The Podcast instance.
		final AudioItem item;   // The AudioItem that has metadata.

		TrackMetadataListener(Podcast_1587043532_d78a6628e4 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		/**
		 * With null metadata, artist, album and year are set to empty strings so values from an earlier
		 * track are not shown. The station info is always cleared. The fields are stored before the
		 * track info dialog is shown.
		 */
		@Override
		public void onMetadataLoaded(TrackMetadata metadata) {
			// Get rid of the wait... dialog now that we're done.
			podcast.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);

			// Show the track metadata properties.
			podcast.forgetLookup();
			podcast.trackTitle = item.title;
			if (metadata != null) {
				podcast.trackArtist = metadata.artist;
				podcast.trackAlbum = metadata.album;
				podcast.trackYear = metadata.year;
			}
			else {
				podcast.trackArtist = "";
				podcast.trackAlbum = "";
				podcast.trackYear = "";
			}
			podcast.trackShoutcast = "";
			podcast.trackDescription = item.description;
			podcast.storeTrackInfoToPreferences();
			podcast.trackInfoShown = true;
			podcast.savePausedState();
			podcast.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
		}
	}

	/**
	 * The runnable class used to display a podcast track info dialog without metadata.
	 */
	static final class TrackInfoLoadFailedRunnable implements Runnable {
		final Podcast_1587043532_d78a6628e4 podcast; // The Podcast instance.
		final AudioItem item; // The AudioItem that has been prepared.

		TrackInfoLoadFailedRunnable(Podcast_1587043532_d78a6628e4 podcast, AudioItem item) {
			this.podcast = podcast;
			this.item = item;
		}

		/**
		 * Unlike the metadata listener, this saves the paused state before filling in the fields. Every
		 * metadata field is cleared because none was loaded.
		 */
		@Override
		public void run() {
			// Get rid of the wait... dialog now that we're done.
			podcast.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);
			podcast.forgetLookup();
			podcast.savePausedState();

			// Show the track metadata properties.
			podcast.trackTitle = item.title;
			podcast.trackArtist = "";
			podcast.trackAlbum = "";
			podcast.trackYear = "";
			podcast.trackShoutcast = "";
			podcast.trackDescription = item.description;
			podcast.storeTrackInfoToPreferences();
			podcast.trackInfoShown = true;
			podcast.showDialog(DIALOG_TRACK_INFO);
			Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
		}
	}

	/**
	 * The runnable class used when the podcast track info cannot be shown.
	 */
	static final class TrackInfoToastRunnable implements Runnable {
		final Podcast_1587043532_d78a6628e4 podcast; // The Podcast instance.

		TrackInfoToastRunnable(Podcast_1587043532_d78a6628e4 podcast) {
			this.podcast = podcast;
		}

		/**
		 * Only the wait dialog is removed. The track fields and trackInfoShown keep their earlier
		 * values.
		 */
		@Override
		public void run() {
			// Get rid of the wait... dialog now that we're done.
			podcast.removeDialog(DIALOG_DOWNLOAD_TRACK_INFO);

			// Tell the user that the track info is unavailable.
			Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
