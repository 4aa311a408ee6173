/*
 * An Android activity that shows one episode of a podcast playlist and lets the user play, pause,
 * seek, download and delete it. It binds to two services, an audio playback service and an audio
 * cache service, and listens for local broadcasts from them and from a file downloader, so the
 * play and pause buttons, seek bar, time labels, status text and menu items follow their state.
 * onCreate inflates the controls. onStart loads the playlist, shows the track, binds the services
 * and registers the receivers, and onStop undoes all of that. trackIndex, playlist, audioService
 * and audioCache are shared by nearly every method, and the last two are null while unbound, so
 * most methods check them first. User actions go out as service intents with action strings and
 * extras, and results come back as broadcasts.
 */
package philosophy.quotes.dubapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import philosophy.quotes.dubapps.AudioService.PlaybackState;
import philosophy.quotes.dubapps.CacheItem.CacheStatus;

public class Podcast_1586003462_b6ce74561e_Episode extends AndromoActivity {

	/**
	 * Static, so it is shared by every instance of this activity. It gates the "download and play"
	 * and "download" context entries and all three download-related options-menu items in
	 * onPrepareOptionsMenu.
	 */
	static private boolean canDownload;
	/**
	 * Used only by isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	private LocalBroadcastManager broadcastManager;

	/**
	 * Read in onCreateOptionsMenu: when true the share item is pinned to the toolbar, otherwise it
	 * is removed from the menu.
	 */
	private boolean showShareItem = false;

	private AudioCacheService audioCache;

	/**
	 * True between cacheConnection's onServiceConnected and onStop or a disconnect.
	 */
	private boolean cacheBound;

	/**
	 * Set before the cache bind is issued so that a second setupServices call cannot bind again
	 * while the first connection is still pending; onStop clears it.
	 */
	private boolean cacheStartRequested;

	private AudioCacheServiceReceiver cacheReceiver;

	private boolean serviceBound;

	/**
	 * Same role as cacheStartRequested, for the audio service; startAndBind also sets it when it
	 * issues its own bind.
	 */
	private boolean serviceStartRequested;

	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;

	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Index into playlist of the episode on screen; -1 until a track is shown. It is saved under
	 * "Track" and compared with the service's current index to tell whether this episode is the
	 * one loaded.
	 */
	private int trackIndex = -1;

	/**
	 * Visibility that the blink runnable applies to the current-time label on its next run; the
	 * runnable flips it after each run.
	 */
	private boolean blinkVisible;

	/**
	 * Resolved once in onCreate and used only to build the analytics category in showTrack.
	 */
	int podcastId = -1;

	/**
	 * Tint for the play and pause icons and the text labels; starts at the initializer's value and
	 * is replaced by applyColor.
	 */
	private int iconColor;

	private Playlist playlist;

	/**
	 * STREAM until onStart reads the user's default from PodcastPreferences; the play button and
	 * the context "play" entry both use it.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	private int toolbarColor;

	/**
	 * Captured in onCreateOptionsMenu; null before the menu exists, so every updater checks them
	 * before use.
	 */
	private MenuItem gotoItem;
	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1586003462_b6ce74561e_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private TextView statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView currentTimeText;

	private ProgressBar downloadProgress;

	private TextView totalTimeText;

	private SeekBar seekBar;

	/**
	 * Looks the bar up lazily because onStop clears seekBar, so the first use after a restart
	 * finds it again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Built with no Looper argument, so it posts to the thread that constructs the activity, the
	 * main thread; the delete handler uses it to restore the status after a delay.
	 */
	private final Handler handler = new Handler();

	private View buttonsView;

	private BlinkTimer blinkTimer;

	{
		// Default tint until applyColor resolves a theme or swatch color.
		iconColor = 0xDFFFFFFF;
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();

	{
		// Each run flips the current-time label between visible and invisible, so repeated runs
		// make it blink; stopBlink forces it back to visible.
		blinkTimer = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeText != null) {
					currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	}

	/**
	 * Decides on connection whose playlist wins: the activity's playlist or the one the service
	 * already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference that can yield null; in that case the connection is
			// ignored and serviceBound stays false.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			if (audioService == null) return;
			serviceBound = true;
			setupSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service gets this activity's playlist, with player type 2.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
				}
				else if (servicePlaylist.state == PlaybackState.Preparing || servicePlaylist.state == PlaybackState.Playing || servicePlaylist.state == PlaybackState.Paused) {
					// leave a playlist that is in use alone
				}
				else {
					// hand our playlist to the idle service
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Forces onPrepareOptionsMenu to recompute the goto and download items now that
				// the service is known.
				supportInvalidateOptionsMenu();
				// Coming back to a paused episode that is still the service's current item makes
				// the time display blink.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						startBlink();
					}
				}
			}
			else {
				// otherwise, see if the service is running and showing a playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// Without a playlist of its own, the activity shows whatever the service is
				// playing, but only if that playlist was started by player type 2 and its class
				// name is this class's name or contains its suffix.
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String activityType = getClass().getName();
						if (activityType.equals(servicePlaylist.className) || activityType.contains(servicePlaylist.classNameSuffix)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The system calls this when the service process dies; later checks see a null
			// audioService and skip service calls.
			serviceBound = false;
			audioService = null;
		}
	};

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Plays the shown track in the preferred play mode and records a "Play" analytics event.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586003462_b6ce74561e");
		}
	}

	/**
	 * Pauses only when this episode is the service's current track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * Falls back only when the cache reports NONE or is unbound. For example, an unbound cache
	 * with whenUnknown PLAYING gives PLAYING, while a bound cache reporting DOWNLOADED gives
	 * DOWNLOADED whatever the fallback.
	 */
	private CacheStatus resolveCacheStatus(String uri, CacheStatus whenUnknown) {
		CacheStatus cacheState = audioCache != null ? audioCache.getState(uri) : CacheStatus.NONE;
		return cacheState != CacheStatus.NONE ? cacheState : whenUnknown;
	}

	/**
	 * A color of -1 means no swatch: the toolbar theme's color is converted to a text color. If
	 * the theme attribute does not resolve, iconColor keeps its previous value. The result tints
	 * the play and pause icons and five text labels.
	 */
	private void applyColor(int color) {
		if (color == -1) { // no swatch
			int themeColorResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeColorResId != 0) {
				color = ThemeUtils.toTextColor(ThemeUtils.getThemeColor(this, themeColorResId));
				iconColor = color;
			}
		}
		else {
			iconColor = color;
		}

		ImageView ib = (ImageView)findViewById(R.id.play);
		if (ib != null) {
			ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ib = (ImageView)findViewById(R.id.pause);
		if (ib != null) {
			ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}

		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}

		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}

		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) {
			tv.setTextColor(iconColor);
		}
	}

	/**
	 * The service is always started, so it keeps running after this activity unbinds. It is bound
	 * only when not already bound; an existing binding just refreshes the seek bar.
	 */
	private void startAndBind(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceStartRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			setupSeekBar();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The episode_controls layout is swapped into the stub before inflating, and
		// setInflatedId(View.NO_ID) keeps the inflated layout's own id instead of replacing it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1586003462_b6ce74561e_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			boolean result = stub.inflate() != null;
			if (!result) {
				stub.setVisibility(View.GONE);
			}
		}

		// Registering the play, pause and button-area views for context menus makes a long press
		// open onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Resolved only while still -1.
		if (this.podcastId == -1) {
			this.podcastId = ResourceLookup.getResourceId(this, "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e");
		}

		// The restored index is also what onStart shows once it has loaded the playlist.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
		}

		// With a playlist already held but no track chosen, the intent's TRACK_INDEX picks the
		// track.
		if (this.playlist != null && this.trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast_1586003462_b6ce74561e_PlaylistManager.getCurrentPlaylist();
				showTrack(trackIndex);
			}
		}

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Theme colors apply until onToolbarSwatchReady supplies a swatch.
		applyColor(-1);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Broadcast handlers require a
	 * non-empty uri before comparing, so an empty current uri never matches one.
	 */
	private String getCurrentUri() {
		String currentUri = "";
		if (this.playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				currentUri = audioItem.uri;
			}
		}
		return currentUri;
	}

	/**
	 * True for every cache state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING; for example
	 * PAUSED or CANCELLED gives true. An unbound cache gives false, which hides the download
	 * entries.
	 */
	private boolean isDownloadable(String uri) {
		if (audioCache == null) return false;
		CacheStatus status = audioCache.getState(uri);
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}

	private boolean isDownloading(String uri) {
		if (audioCache == null) return false;
		CacheStatus status = audioCache.getState(uri);
		return status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Unlike isDownloading, this also counts a queued download, so the context menu can offer
	 * cancel before bytes start arriving.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCache == null) return false;
		CacheStatus status = audioCache.getState(uri);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * NONE when the cache is unbound, the same value the cache uses for an unknown uri in
	 * resolveCacheStatus.
	 */
	private CacheStatus getCacheStatus(String uri) {
		if (audioCache != null) {
			return audioCache.getState(uri);
		}
		return CacheStatus.NONE;
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			// The text is forced visible, so a stopped blink does not leave it hidden.
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void updateCacheStatus(String uri) {
		if (audioCache == null) return;
		CacheStatus status = audioCache.getState(uri);
		updateStatusFromCache(status);
	}

	/**
	 * STOPPED and READY blank the label; every other state shows the enum's own text.
	 */
	private void updateStatusFromCache(CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText == null) return;

		boolean hiddenStatus = status == CacheStatus.STOPPED || status == CacheStatus.READY;
		if (hiddenStatus) {
			statusText.setText("");
		}
		else {
			String statusString = status.getText(this);
			statusText.setText(statusString);
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the bar and label as they are. It must
	 * run after the bar's max is set (see showTrack).
	 */
	private void restoreProgress(String uri) {
		if (audioCache != null) {
			int elapsed = audioCache.getProgress(uri);
			if (elapsed > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(elapsed);
					setCurrentTime(TimeFormat.formatTime(elapsed));
				}
			}
		}
	}

	/**
	 * The "go to current track" item is wanted only when the service is on this playlist but on a
	 * different track than the one shown. The menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGotoItem() {
		if (gotoItem == null) return;

		boolean gotoVisible = gotoItem.isVisible();
		boolean shouldShowGoto = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && !isCurrentTrackIndex();
		if (gotoVisible != shouldShowGoto) {
			gotoItem.setVisible(shouldShowGoto);
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Exactly one of play or pause is visible, and a tap on the surrounding button area does the
	 * action of the visible button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isCurrentTrackIndex() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True when the service holds this playlist with its current index at the shown track; it does
	 * not check whether audio is actually playing.
	 */
	private boolean isTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}

	/**
	 * A null or empty uri never matches, even when getCurrentUri also returns "".
	 */
	private boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	private void setTotalTime(String timeText) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}

	/**
	 * Maps the service's playback state to the controls, in the same way as the STATE_CHANGED
	 * branch of AudioServiceReceiver, so a change to one mapping should be made in both. PLAYING
	 * defers to any cache status, PAUSED starts the blink, STOPPED resets the position, and
	 * PREPARING shows "buffering" only for an item that must still be fetched.
	 */
	private void syncWithService() {
		if (audioService == null) return;
		updatePlayPauseButtons(audioService.isPlaying());
		PlaybackState state = audioService.getPlaybackState();
		if (state == PlaybackState.Playing) {
			setupSeekBar();
			stopBlink();
			CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
			updateStatusFromCache(status);
		}
		else if (state == PlaybackState.Paused) {
			startBlink();
			CacheStatus status = CacheStatus.PAUSED;
			updateStatusFromCache(status);
		}
		else if (state == PlaybackState.Stopped) {
			// reset our progress
			resetProgress();
			stopBlink();
			// and set our status
			CacheStatus status = resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
			updateStatusFromCache(status);
		}
		else if (state == PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					boolean isDownloadable = item.isDownloadable();
					if (isDownloadable && (audioCache == null || !audioCache.isDownloaded(item.uri))) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Moves the bar to 0 and shows "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		// and set our progress state
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the bar up again, replacing any cached reference.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == trackIndex;

		// When this episode is the service's loaded track, the bar takes the service's duration
		// and position, and a running track starts the one-second polling in progressUpdater.
		// Otherwise the cache's saved position for the item is shown.
		if (audioService.hasTrack() && isCurrentTrack) {
			seekBar.setMax(audioService.getDuration());
			int position = audioService.getPosition();
			if (position > 0) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormat.formatTime(position));
			}
			else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			setTotalTime(duration > 0 ? TimeFormat.formatTime(duration) : "0:00");
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
			if (audioCache != null && item != null) {
				int elapsed = audioCache.getProgress(item.uri);
				if (elapsed > 0) {
					seekBar.setProgress(elapsed);
					setCurrentTime(TimeFormat.formatTime(elapsed));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			else {
				// Without a cache or item only the bar is reset; the time label keeps its text.
				seekBar.setProgress(0);
			}
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A user drag seeks the service only when this track is loaded. It always stores
				// the position in the cache, and playTrack later reads it from the bar as SEEK_TO,
				// so dragging before pressing play chooses the start point.
				if (fromUser && audioService != null) {
					boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == trackIndex;
					if (isCurrentPlaylist && isCurrentTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTime(TimeFormat.formatTime(progress));
					if (audioCache != null) {
						audioCache.setProgress(getCurrentUri(), progress);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// The buttons show "playing" only when the service is playing this very track.
		boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
		updatePlayPauseButtons(isPlaying);
	}

	/**
	 * Polls the service once a second and re-posts itself only while the service is playing. A
	 * paused service gets one last update and the loop stops; onStop nulls seekBar and
	 * audioService, which also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean isCurrentPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == trackIndex;
				if (isCurrentPlaylist && isCurrentTrack) {
					int position = audioService.getPosition();
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.formatTime(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Skips an id already in the menu, so repeated calls never add duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleResId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a bound cache or a playlist only the header title is set.
		if (audioCache == null || playlist == null) return;

		AudioItem audioItem = playlist.getItem(this.trackIndex);
		boolean isDownloadable = audioItem != null && audioItem.isDownloadable();

		// Episodes that can be downloaded but are not yet in the cache get download, cancel and
		// stream choices instead of plain play.
		if (isDownloadable && !audioCache.isDownloaded(getCurrentUri())) {
			if (canDownload && isDownloadable(getCurrentUri())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isQueuedOrDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			CacheStatus cacheState = getCacheStatus(getCurrentUri());
			// Stream is offered only when the cache is not already streaming, downloading,
			// holding, playing or pausing this uri.
			boolean isStreamable = cacheState != CacheStatus.STREAMING && cacheState != CacheStatus.DOWNLOADING && cacheState != CacheStatus.DOWNLOADED
					&& cacheState != CacheStatus.PLAYING && cacheState != CacheStatus.PAUSED;
			if (isStreamable) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
			if (isTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService == null) {
			if (!isTrackPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		}
		else {
			if (!isTrackPlaying() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		// Rewind appears only when the bar is past 0.
		if (seekBar != null) {
			if (seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
		}
		if (audioCache.isDownloaded(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * When the cache service is not bound, download and delete are sent to AudioCacheService as
	 * intents carrying the current uri in FROM_URI.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
			case 12: {
				if (audioCache != null) {
					audioCache.downloadIfNeeded(getCurrentUri(), false);
				}
				else {
					Intent intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					intent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 11: {
				// Download-and-play builds a PendingIntent that plays this track once the download
				// completes. It is passed to the cache directly, or as AUTOPLAY_INTENT with
				// AUTOPLAY true.
				if (playlist == null) return true;
				AudioItem item_ = playlist.getItem(this.trackIndex);
				if (item_ == null) return true;
				String title = item_.title;
				// The system keeps PendingIntents that differ only in request code apart. The code
				// comes from RequestCodes.
				int requestCode = RequestCodes.next();
				PendingIntent autoPlay = Podcast_1586003462_b6ce74561e.buildPlayPendingIntent(this, playlist, trackIndex, title, requestCode);
				if (audioCache != null) {
					audioCache.startDownload(getCurrentUri(), false, true, autoPlay);
				}
				else {
					Intent download = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					download.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					download.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", true);
					download.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT", autoPlay);
					startService(download);
				}
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586003462_b6ce74561e");
				return true;
			}
			case 13: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				return true;
			}
			case 19: {
				if (audioCache != null) {
					audioCache.deleteCache(getCurrentUri());
				}
				else {
					Intent intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				return true;
			}
			// Streams even when the user's default play mode is download.
			case 14:
				playTrack(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586003462_b6ce74561e");
				return true;
			case 15:
				playTrack(playMode);
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1586003462_b6ce74561e");
				return true;
			case 16:
				// Pause acts only when the shown track is the one the service has loaded.
				if (isTrackPlaying()) {
					pausePlayback();
				}
				return true;
			case 17:
				// Stop goes through a STOP intent to the service rather than a direct call.
				if (isServicePlayingPlaylist()) {
					Intent stop = new Intent("philosophy.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stop);
				}
				return true;
			case 18: {
				// Rewind seeks the service to 0 and clears the saved position of the playlist's
				// current item. The bar is reset only when the shown track is the loaded one.
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem item_ = playlist.getCurrentItem();
						if (item_ != null) {
							audioCache.setProgress(item_.uri, 0);
						}
					}
					if (getSeekBar() != null && isTrackPlaying()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Acts only when the shown track is the service's current one. The cache records PAUSED for
	 * the uri, then a PAUSE intent goes to the service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
			if (audioCache != null) {
				audioCache.setState(getCurrentUri(), CacheStatus.PAUSED);
			}
			Intent pause = new Intent("philosophy.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pause);
		}
	}

	/**
	 * Returns without effect on a null playlist or an invalid index. A bound service first gets
	 * this playlist and is activated, so the PLAY intent's TRACK_INDEX refers to it. Local files
	 * and assets play directly. Non-live downloadable items need the cache: downloaded ones play
	 * locally, STREAM mode plays remotely, and otherwise the item is downloaded with autoplay. Any
	 * other item starts nothing.
	 */
	private void playTrack(PlayMode playMode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		if (item.isLocalFile() || item.isAsset()) {
			Intent play = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			play.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
			play.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
			// The bar's position becomes SEEK_TO and is saved in the cache, so playback resumes
			// where the bar shows.
			int seekTo = getSeekProgress();
			play.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekTo);
			if (audioCache != null) {
				audioCache.setProgress(item.uri, seekTo);
			}
			updateStatusFromCache(CacheStatus.PLAYING);
			startAndBind(play);
		}
		else if (!item.source.isLive() && item.isDownloadable()) {
			if (audioCache == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			boolean isDownloaded = audioCache.isDownloaded(item.uri);
			if (isDownloaded) {
				Intent play = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				play.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
				play.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				play.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekTo);
				audioCache.setProgress(item.uri, seekTo);
				// Shows STREAMING if the service is already streaming this same uri, otherwise
				// PLAYING.
				updateStatusFromCache(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
				startAndBind(play);
			}
			else if (playMode == PlayMode.STREAM) {
				Intent play = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				play.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
				play.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
				int seekTo = getSeekProgress();
				play.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekTo);
				audioCache.setProgress(item.uri, seekTo);
				// The reverse choice: PLAYING if the service already plays this uri from local
				// storage, otherwise STREAMING.
				updateStatusFromCache(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
				startAndBind(play);
			}
			else if (isDownloadable(item.uri)) {
				String uri = item.uri;
				if (uri == null || uri.length() <= 0) return;
				if (!StorageUtils.isExternalStorageAvailable()) {
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					return;
				}
				audioCache.setProgress(item.uri, getSeekProgress());
				boolean result = audioCache.downloadIfNeeded(uri, true);
				if (!result) {
					Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * 0 when the bar cannot be found, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		int seekTo = 0;
		if (getSeekBar() != null) {
			seekTo = seekBar.getProgress();
		}
		return seekTo;
	}

	/**
	 * Each branch reacts only to broadcasts about the shown episode's uri, except LOADED, which is
	 * matched by the name of either of the two cache files this screen loads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1586003462_b6ce74561e_cache.dat")) {
						updateMenuItems();
					}
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateMenuItems();
						CacheStatus status = CacheStatus.DOWNLOADED;
						updateStatusFromCache(status);
						// Once the file is downloaded, the cache also gets the DOWNLOADED state,
						// with the live position when the service is on this episode.
						if (uri != null && audioCache != null && playlist != null) {
							// With no bound service, or one on another episode, the position is
							// -1, and only the state is stored.
							int position = audioService != null && isCurrentUri(audioService.getCurrentItem().uri) ? audioService.getPosition() : -1;
							if (position != -1) {
								audioCache.setItemState(uri, position, status);
							}
							else {
								audioCache.setState(uri, status);
							}
						}
					}
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setStatusText(context.getString(R.string.status_deleted));
						// "Deleted" stays on screen for 4500 ms, then the status is recomputed:
						// playing or paused from the service, or else from the cache.
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusFromCache(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused()) {
											updateStatusFromCache(CacheStatus.PAUSED);
										}
										else if (audioCache != null) {
											updateStatusFromCache(audioCache.getState(getCurrentUri()));
										}
									}
									else if (audioCache != null) {
										updateStatusFromCache(audioCache.getState(getCurrentUri()));
									}
									updateMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast_1586003462_b6ce74561e_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						CacheStatus status = CacheStatus.CANCELLED;
						updateStatusFromCache(status);
						updateMenuItems();
					}
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					}
					else {
						CacheStatus status = CacheStatus.ERROR;
						updateStatusFromCache(status);
					}
					updateMenuItems();
				}
			}
			else if ("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILE");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String statusString = intent.getStringExtra("philosophy.quotes.dubapps.extra.STATUS");
						if (statusString != null) {
							// CacheStatus.valueOf throws if the extra names no constant of the
							// enum.
							CacheStatus status = CacheStatus.valueOf(statusString);
							updateStatusFromCache(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}


	/**
	 * Mirrors the service's state onto the controls when the broadcast concerns this screen's
	 * episode.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("philosophy.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("philosophy.quotes.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("philosophy.quotes.dubapps.extra.CURRENT_ITEM");
				// Applies only when the broadcast is for player type 2, the playlist's current
				// index is the shown track, and the broadcast item is the playlist's current item.
				// Any other state change resets the controls to stopped.
				if (playerType == 2 && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					PlaybackState playbackState = PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(playbackState == PlaybackState.Playing);
					CacheStatus status;
					if (playbackState == PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						status = resolveCacheStatus(getCurrentUri(), CacheStatus.PLAYING);
					}
					else if (playbackState == PlaybackState.Paused) {
						startBlink();
						status = CacheStatus.PAUSED;
					}
					else if (playbackState == PlaybackState.Stopped) {
						// reset our progress
						resetProgress();
						// and stop blinking
						stopBlink();
						// and set our status
						status = resolveCacheStatus(getCurrentUri(), CacheStatus.STOPPED);
					}
					else if (playbackState == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem item_ = playlist.getItem(trackIndex);
							if (item_ != null) {
								boolean isDownloadable = item_.isDownloadable();
								if (isDownloadable && (audioCache == null || !audioCache.isDownloaded(item_.uri))) {
									setStatusText(getString(R.string.buffering));
								}
							}
							// Preparing returns before the shared updateStatusFromCache call
							// below, so the "buffering" text is not overwritten.
							return;
						}
						return;
					}
					else {
						return;
					}
					updateStatusFromCache(status);
					// Starting playback can change which track is current, so the goto item is
					// rechecked.
					if (playbackState == PlaybackState.Playing) {
						updateGotoItem();
					}
				}
				else {
					// not the current track: reset the controls
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
				}
			}
			else if ("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILE");
				// Position changes for the shown uri move the bar and label and are stored in the
				// cache, so the position is still known after this screen is reopened.
				boolean isCurrentTrack = isCurrentUri(uri);
				if (isCurrentTrack) {
					int seekTo = intent.getIntExtra("philosophy.quotes.dubapps.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekTo);
						setCurrentTime(TimeFormat.formatTime(seekTo));
					}
					if (audioCache != null) {
						audioCache.setProgress(uri, seekTo);
					}
				}
			}
			else if ("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			}
			else if ("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", -1);
				// Redraw only when the service moved to a different track of this playlist than the
				// one shown.
				if (trackIndex != Podcast_1586003462_b6ce74561e_Episode.this.trackIndex && isServicePlayingPlaylist()) {
					showTrack(trackIndex);
				}
			}
			else if ("philosophy.quotes.dubapps.broadcast.ERROR".equals(action)) {
				// Service errors set the ERROR status only while the service is bound.
				if (audioService != null) {
					CacheStatus status = CacheStatus.ERROR;
					updateStatusFromCache(status);
				}
			}
		}
	}

	/**
	 * The audio service is only bound here, with a START intent; playTrack starts it through
	 * startAndBind. The cache service is both started and bound with BIND_IMPORTANT. Each of the
	 * three receivers is registered once per start, since onStop unregisters them and sets them
	 * back to null.
	 */
	private void setupServices() {
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("philosophy.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheStartRequested) {
			cacheStartRequested = true;
			Intent startCacheService = new Intent("philosophy.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startCacheService);
			bindService(startCacheService, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound) {
			if (audioCache != null) {
				// Already bound: select the shared cache file and merge this podcast's file into
				// it, the same order as in cacheConnection.
				audioCache.selectFile("audio_cache.dat");
				audioCache.loadAndMerge("Podcast_1586003462_b6ce74561e_cache.dat");
			}
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.broadcast.STATE_CHANGED");
			filter.addAction("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED");
			filter.addAction("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED");
			filter.addAction("philosophy.quotes.dubapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (downloadReceiver == null) {
			IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			filter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null) {
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED");
			filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED");
			filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED");
			filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
	}

	/**
	 * Recomputes download, cancel and delete visibility for the shown item and invalidates the
	 * menu only when some item changed. The invalidation makes onPrepareOptionsMenu recompute the
	 * final visibility when the menu is redrawn.
	 */
	private void updateMenuItems() {
		boolean menuItemsChanged = false;
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !audioCache.isDownloaded(uri);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldShow = isDownloadable && isDownloadable(uri);
				if (visible != shouldShow) {
					downloadItem.setVisible(shouldShow);
					menuItemsChanged = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldShow = isDownloadable && isDownloading(uri);
				if (visible != shouldShow) {
					cancelDownloadItem.setVisible(shouldShow);
					menuItemsChanged = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldShow = audioCache.isDownloaded(getCurrentUri());
				if (visible != shouldShow) {
					deleteItem.setVisible(shouldShow);
					menuItemsChanged = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuItemsChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuItemsChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuItemsChanged = true;
			}
		}
		if (menuItemsChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Tracks download bytes for the shown uri. With a known total the status shows "x of y" and
	 * the bar, scaled by TimeFormat.toKb, stays visible while progress is below max. It hides when
	 * they are equal. With a total of 0 only the received size is shown.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						long received = intent.getLongExtra("philosophy.quotes.dubapps.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("philosophy.quotes.dubapps.extra.TOTAL_BYTES", 0);
						if (total > 0) {
							setStatusText(TimeFormat.formatProgress(context, received, total, context.getString(R.string.downloading_x_of_y_bytesize)));
							int progress = TimeFormat.toKb(received);
							int max = TimeFormat.toKb(total);
							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						}
						else {
							setStatusText(TimeFormat.formatBytes(context, received, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}
			else if ("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						CacheStatus status = CacheStatus.CANCELLED;
						updateStatusFromCache(status);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String message = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusText(context.getString(R.string.error_message, message));
						}
						else {
							CacheStatus status = CacheStatus.ERROR;
							updateStatusFromCache(status);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Looks the bar up lazily, as the other view helpers do.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * An index with no item returns before trackIndex changes, so the previous episode stays
	 * shown.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item == null) return;
			this.trackIndex = trackIndex;

			String title = item.title;
			String description = item.description;
			// A parsed date shows as a relative, abbreviated span counted in minutes or more from
			// now. A date DateParser cannot parse is shown as the raw string, and an empty one
			// hides the label.
			String pubDate = "";
			if (item.pubDate != null && item.pubDate.length() > 0) {
				Date date = DateParser.parse(item.pubDate);
				Date now = new Date();
				if (date != null) {
					CharSequence ago = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
					pubDate = ago.toString();
				}
				else {
					pubDate = item.pubDate;
				}
			}
			TextView tv = (TextView)findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText(title);
			}
			tv = (TextView)findViewById(R.id.track_text);
			if (this.trackIndex != -1 && playlist != null) {
				// The index is 0-based, so index 0 of a 12-item playlist is passed as 1 and 12 to
				// the "x of y" string.
				String trackText = getString(R.string.x_of_y, (this.trackIndex + 1), playlist.size());
				if (tv != null) {
					tv.setText(trackText);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			tv = (TextView)findViewById(R.id.date_text);
			if (pubDate != null && pubDate.length() > 0) {
				if (tv != null) {
					tv.setText(pubDate);
					tv.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			tv = (TextView)findViewById(R.id.description_text);
			if (tv != null) {
				tv.setText(description != null ? description : getString(R.string.no_description));
			}
			TextView artistHeadingTextView = (TextView)findViewById(R.id.artist_heading);
			View artistLineView = findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)findViewById(R.id.artist_text);
			if ("".length() > 0) {
				if (artistHeadingTextView != null) {
					artistHeadingTextView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText("");
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeadingTextView != null) {
					artistHeadingTextView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			// The status text comes from the cache first; syncWithService below runs last, so live
			// playback state overrides it.
			updateCacheStatus(item.uri);

			CacheStatus status = getCacheStatus(item.uri);
			if (status != CacheStatus.DOWNLOADING) {
				hideDownloadProgress();
			}

			// With a positive duration the bar's max becomes duration times 1000, so an item with
			// duration 90 gives a max of 90000. A zero or negative duration leaves the previous
			// max.
			if (item.duration > 0) {
				String duration = TimeFormat.formatDuration(item.duration);
				setTotalTime(duration);
				if (getSeekBar() != null) {
					seekBar.setMax(item.duration * 1000);
				}
			}

			// After the new max, so the bar does not clamp the position to the old one.
			restoreProgress(item.uri);

			updateGotoItem();
			updateMenuItems();

			syncWithService();

			getActivityTitleForAnalytics();
			// Uses the podcast name resolved from podcastId as the category and the episode title
			// as the label.
			Analytics.trackEvent("Podcast (" + ResourceLookup.getPodcastName(this, podcastId) + ")", "Show Track", title);
		}
	}

	/**
	 * Marks the cache bound, loads the shared and podcast-specific cache files, then shows the
	 * item's cache status. The saved progress is restored only when the service is not on this
	 * track, because setupSeekBar shows the live position in that case.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCache = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			// cacheBound becomes true even when the reference yields null; the following code then
			// does nothing.
			cacheBound = true;
			if (audioCache != null) {
				audioCache.selectFile("audio_cache.dat");
				audioCache.loadAndMerge("Podcast_1586003462_b6ce74561e_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
						if (!isCurrentPlaylist) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCache = null;
		}
	};

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * setIntent makes later getIntent calls, such as the one in onStart, see the new intent. The
	 * playlist is refreshed from the manager only when it returns one, and a TRACK_INDEX of -1
	 * leaves the shown track alone.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		if (newIntent != null) {
			setIntent(newIntent);
			Playlist newPlaylist = Podcast_1586003462_b6ce74561e_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				this.playlist = newPlaylist;
			}
			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}

	/**
	 * The goto, download, cancel and delete items are kept so that later state changes can toggle
	 * them without a new inflate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Returns true for every id listed here and defers other ids to the superclass. The goto item
	 * counts as handled even when it only shows a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;

		switch (item.getItemId()) {
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent("philosophy.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				isHandled = true;
				break;
			case R.id.rewind: {
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (audioCache != null && playlist != null) {
						AudioItem item_ = playlist.getCurrentItem();
						if (item_ != null) {
							audioCache.setProgress(item_.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				isHandled = true;
				break;
			}
			case R.id.goto_current_track:
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						showTrack(trackIndex);
						isHandled = true;
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				isHandled = true;
				break;
			case R.id.download: {
				if (audioCache != null) {
					audioCache.downloadIfNeeded(getCurrentUri(), false);
				}
				else {
					Intent intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					intent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
					startService(intent);
				}
				isHandled = true;
				break;
			}
			case R.id.cancel_download: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentUri());
				}
				isHandled = true;
				break;
			}
			case R.id.delete: {
				if (audioCache != null) {
					audioCache.deleteCache(getCurrentUri());
				}
				else {
					Intent intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}
				isHandled = true;
				break;
			}
			case R.id.share:
				shareEpisode();
				isHandled = true;
				break;
			case R.id.preferences:
				Intent launch = new Intent(this, PodcastPreferences.class);
				startActivity(launch);
				isHandled = true;
				break;
		}
		return isHandled ? isHandled : super.onOptionsItemSelected(item);
	}

	/**
	 * Builds "title (author, album, date) uri" from the item, leaving out any empty part. For
	 * example, title "Ep 1", author "A", no album and a parsed date give "Ep 1 (A, <date>) <uri>".
	 * A date DateParser cannot parse adds nothing. With no playlist the activity title is shared
	 * instead.
	 */
	private void shareEpisode() {
		String link = "";
		String title = getTitle().toString();
		if (playlist != null) {
			AudioItem item = playlist.getItem(this.trackIndex);
			if (item != null) {
				title = item.title;
				String author = item.artist;
				String album = item.album;
				String pubDate = item.pubDate;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasPubdate = pubDate != null && pubDate.length() > 0;
				if (hasAuthor || hasAlbum || hasPubdate) {
					title += " (";
					if (hasAuthor) {
						title += author;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasPubdate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasPubdate) {
							Date date = DateParser.parse(pubDate);
							if (date != null) {
								title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					else if (hasPubdate) {
						Date date = DateParser.parse(pubDate);
						if (date != null) {
							title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}
				title += " ";
				title += item.uri;
				link = title;
			}
			title = link;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
		startActivity(intent);
	}

	/**
	 * The goto item shows when the service holds this playlist with a current track other than the
	 * shown one. The download items additionally require canDownload and a bound cache; otherwise
	 * all three are hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				gotoItem.setVisible(isCurrentPlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else {
				gotoItem.setVisible(false);
			}
		}

		if (canDownload && audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isDownloadable() && !audioCache.isDownloaded(uri);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && isDownloadable(uri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCache.isDownloaded(getCurrentUri()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same "Track" key.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Order matters: the playlist and track are loaded before setupServices, so that
	 * onServiceConnected can compare playlists. setupSeekBar returns at once if the service is not
	 * yet bound, and the connection callback calls it again.
	 */
	@Override
	public void onStart() {
		super.onStart();

		if (this.playlist == null) {
			this.playlist = Podcast_1586003462_b6ce74561e_PlaylistManager.getCurrentPlaylist();
		}

		if (this.playlist != null) {
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
			else {
				Intent data = getIntent();
				if (data != null) {
					int trackIndex = data.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						showTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		setupServices();
		setupSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Runs before audioCache is cleared below, so the cache reference is still the bound one.
		AudioCacheService.saveCache(this, audioCache);

		// Clearing the start-requested flags lets the next onStart bind again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStartRequested = false;
			audioService = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStartRequested = false;
			audioCache = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// stopBlink ends a paused episode's blinking; onServiceConnected starts it again when the
		// episode is still paused on return.
		stopBlink();

		// The views are dropped so the lazy getters look them up afresh after a restart.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * A swatch of -1 leaves the control and header backgrounds unchanged. applyColor still runs
	 * with the text color, falling back to the theme when that is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
			ll = (LinearLayout)findViewById(R.id.episode_header);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyColor(textColor);
	}
}
