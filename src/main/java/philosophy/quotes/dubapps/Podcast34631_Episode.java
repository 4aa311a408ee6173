/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download or delete it. onStart binds two services: an audio player and an audio cache. onStop
 * unbinds both. Each helper checks them for null because either connection may not have arrived
 * yet. Three local broadcast receivers, registered in onStart, feed player state, seek position
 * and download progress back into the seek bar, time labels, status text and menu items. loadTrack
 * sets trackIndex, fills the views from the playlist item, and resyncs the buttons and menus. The
 * cache keeps a state and a seek position for each file, and the screen falls back on these
 * whenever the player is on another track.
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

public class Podcast34631_Episode extends AndromoActivity
{
  /**
   * Stays -1 until onCreate looks it up. It is used only to build the podcast name sent with the
   * "Show Track" analytics event.
   */
  int podcastResId = -1;

  /**
   * Index into playlist of the episode on screen, or -1 before any track is loaded. Only loadTrack
   * changes it, and onSaveInstanceState stores it under "Track".
   */
  private int trackIndex = -1;

  private SeekBar seekBar;
  private TextView currentTimeText, totalTimeText, statusText;
  private View buttonsLayout;
  private ImageButton playButton, pauseButton;
  private LocalBroadcastManager broadcastManager;
  /**
   * audioConnected and cacheBound turn true in the connection callbacks. The two BindRequested
   * flags turn true as soon as bindService is called, so a second onStart does not bind again
   * before the callback arrives. onStop clears all four.
   */
  private boolean cacheBound, audioConnected, audioBindRequested, cacheBindRequested;
  /**
   * Flipped on every tick of the blink timer. It decides whether the next tick shows or hides the
   * current-time label.
   */
  private boolean blinkOn;

  /**
   * These stay null until onCreateOptionsMenu captures them, so every updater tests them before
   * use.
   */
  private MenuItem gotoCurrentItem;
  private MenuItem cancelDownloadItem, downloadItem, deleteItem;

  private AudioCacheService cacheService;

  /**
   * Static, so it applies to every instance. When false, the download entries are left out of both
   * the context menu and the options menu.
   */
  private static boolean downloadsEnabled = true;
  private ProgressBar downloadProgress;

  private AudioService audioService;

  private static ActivityHelper activityHelper = new ActivityHelper();
  private boolean shareEnabled = true;
  private Playlist playlist;
  /**
   * Starts as streaming. onStart replaces it with the preference value, and the play button and
   * context entry 15 pass it to playTrack.
   */
  private PlayMode playMode = PlayMode.STREAM;

  private int toolbarColor;
  /**
   * Starts as a semi-transparent white. applyTintColor replaces it from the toolbar swatch or the
   * theme.
   */
  private int tintColor = 0xDFFFFFFF;

  private BlinkTimer blinkTimer;
  /**
   * Posts the delayed status refresh that follows a deleted download.
   */
  private final Handler handler = new Handler();

  /**
   * Created once and reused. updatePlayPauseButtons moves one or the other onto the buttons layout
   * as playback starts and stops.
   */
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * Non-null only between onStart and onStop. A null field tells onStart to create and register a
   * new receiver, and tells onStop there is nothing to unregister.
   */
  private AudioServiceReceiver audioReceiver;
  private FileDownloaderReceiver downloadReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  /**
   * Looks the view up lazily because onStop clears the field. Callers check the return value, then
   * use the seekBar field directly.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);

    return seekBar;
  }

  /**
   * Prefers the cache's state for the file over the given fallback. For example, with fallback
   * PLAYING: a cache state of DOWNLOADED shows DOWNLOADED, while NONE or an unbound cache shows
   * PLAYING.
   */
  private CacheItem.CacheStatus resolveStatus(String fileName, CacheItem.CacheStatus fallback)
  {
    CacheItem.CacheStatus state = cacheService != null ? cacheService.getState(fileName)
      : CacheItem.CacheStatus.NONE;
    return state != CacheItem.CacheStatus.NONE ? state : fallback;
  }

  /**
   * A newColor of -1 means "derive from the toolbar theme". If the theme attribute does not
   * resolve, the old tintColor is kept and still applied.
   */
  private void applyTintColor(int newColor)
  {
    if (newColor == -1)
    {
      int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeAttr != 0)
      {
        newColor = ThemeUtils.toTextColor(ThemeUtils.getThemeColor(this, themeAttr));
        tintColor = newColor;
      }
    }
    else
    {
      tintColor = newColor;
    }

    // SRC_IN keeps only the icon's shape and paints it fully in the tint.
    ImageView playImg = (ImageView)findViewById(R.id.play);
    if (playImg != null)
      playImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseImg = (ImageView)findViewById(R.id.pause);
    if (pauseImg != null)
      pauseImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    TextView tv = (TextView)findViewById(R.id.time_current);
    if (tv != null)
      tv.setTextColor(tintColor);

    tv = (TextView)findViewById(R.id.status_text);
    if (tv != null)
      tv.setTextColor(tintColor);

    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null)
      tv.setTextColor(tintColor);

    tv = (TextView)findViewById(R.id.track_text);
    if (tv != null)
      tv.setTextColor(tintColor);

    tv = (TextView)findViewById(R.id.date_text);
    if (tv != null)
      tv.setTextColor(tintColor);
  }

  /**
   * The service is started as well as bound, so it keeps playing after onStop unbinds.
   */
  private void startAndBindAudio(Intent intent)
  {
    startService(intent);

    // When already connected, no onServiceConnected will follow, so the seek bar is refreshed here
    // instead.
    if (!audioConnected)
    {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshSeekBar();
    }
  }

  /**
   * The same context menu can be built more than once for a long press, so each id is added only
   * once.
   */
  private static void addMenuItemIfAbsent(android.view.ContextMenu menu, int itemId, int titleResId)
  {
    if (menu.findItem(itemId) == null)
      menu.add(0, itemId, 0, titleResId);
  }

  /**
   * STOPPED and READY show a blank status. Every other state shows its own text.
   */
  private void updateStatusText(CacheItem.CacheStatus status)
  {
    if (statusText == null)
      statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null)
    {
      // Also caches the looked-up view in statusText, which onStop clears again.
      if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
        statusText.setText("");
      else
        statusText.setText(status.getText(this));
    }
  }

  /**
   * Chooses one of four routes for the episode on screen. Local files and assets play at once. For
   * a non-live, downloadable item: a downloaded file plays from the cache, stream mode plays over
   * the network, and any other mode queues a download with autoplay. Live or non-downloadable
   * remote items fall through and nothing happens. A missing cache binding shows a toast. Does
   * nothing without a playlist or a valid trackIndex.
   */
  private void playTrack(PlayMode mode)
  {
    if (playlist == null || !playlist.isValidIndex(trackIndex))
      return;

    // Hands this playlist to the player first, so the TRACK_INDEX extra below refers to it. Player
    // type 2 is the value this screen always uses, and the receivers match on it.
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }

    AudioItem item = playlist.getItem(trackIndex);
    if (item == null)
      return;

    // Local files and assets are always played directly, whatever the play mode or cache state.
    if (item.isLocalFile() || item.isAsset())
    {
      Intent streamIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null,
        getApplicationContext(), AudioService.class);
      streamIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
      streamIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
      // The bar's position is sent as the start point and saved as the file's resume position. A
      // user who dragged the bar while stopped therefore starts there.
      int seekPos = getSeekProgress();
      streamIntent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekPos);
      if (cacheService != null)
        cacheService.setProgress(item.uri, seekPos);
      updateStatusText(CacheItem.CacheStatus.PLAYING);
      startAndBindAudio(streamIntent);
      return;
    }

    // Only non-live, downloadable items take the cache routes below.
    if (!item.source.isLive() && item.isDownloadable())
    {
      if (cacheService != null)
      {
        if (cacheService.isDownloaded(item.uri))
        {
          Intent playIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null,
            getApplicationContext(), AudioService.class);
          playIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
          playIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
          int seekPos = getSeekProgress();
          playIntent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekPos);
          cacheService.setProgress(item.uri, seekPos);
          // A downloaded file can still be playing from its earlier stream. In that case the
          // status keeps saying STREAMING until the player switches.
          boolean streaming = false;
          if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
            streaming = audioService.isStreaming();
          updateStatusText(streaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
          startAndBindAudio(playIntent);
          return;
        }

        if (mode == PlayMode.STREAM)
        {
          Intent streamIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null,
            getApplicationContext(), AudioService.class);
          streamIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
          streamIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
          int seekPos = getSeekProgress();
          streamIntent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekPos);
          cacheService.setProgress(item.uri, seekPos);
          // The reverse case: when the player is already on a local copy of this file, the status
          // shows PLAYING rather than STREAMING.
          boolean playing = false;
          if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
            playing = audioService.isLocalPlayback();
          updateStatusText(playing ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
          startAndBindAudio(streamIntent);
          return;
        }

        // Skips when the file is already queued, downloading, downloaded or playing, so a tap
        // cannot queue a second download.
        if (!canDownload(item.uri))
          return;
        String downloadUri = item.uri;
        if (downloadUri != null && downloadUri.length() > 0)
        {
          // Downloads need external storage. Without it only a toast appears.
          if (StorageUtils.isExternalStorageAvailable())
          {
            cacheService.setProgress(item.uri, getSeekProgress());
            // The true argument is the autoplay flag used in the download-only route. A false
            // return means the cache would not start the download.
            if (!cacheService.downloadIfNeeded(downloadUri, true))
            {
              Toast.makeText(Podcast34631_Episode.this,
                R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(Podcast34631_Episode.this,
              R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
          }
        }
        return;
      }

      // Reached only when the cache service is not bound.
      Toast.makeText(Podcast34631_Episode.this,
        R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Pass true while this track is playing. The pause button then shows, the play button hides, and
   * a tap on the whole buttons layout pauses. Pass false for the reverse.
   */
  private void updatePlayPauseButtons(boolean showPauseAsPlay)
  {
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);

    if (buttonsLayout == null)
      buttonsLayout = findViewById(R.id.buttons);
    if (buttonsLayout != null)
      buttonsLayout.setOnClickListener(showPauseAsPlay ? pauseClickListener
        : playClickListener);

    if (playButton != null)
      playButton.setVisibility(showPauseAsPlay ? View.GONE : View.VISIBLE);
    if (pauseButton != null)
      pauseButton.setVisibility(showPauseAsPlay ? View.VISIBLE : View.GONE);
  }

  /**
   * Returns false without a bound cache, and for the QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
   * states. Any other state, NONE included, allows a download.
   */
  private boolean canDownload(String fileUri)
  {
    if (cacheService == null)
      return false;
    CacheItem.CacheStatus status = cacheService.getState(fileUri);
    return status != CacheItem.CacheStatus.QUEUED
      && status != CacheItem.CacheStatus.DOWNLOADING
      && status != CacheItem.CacheStatus.DOWNLOADED
      && status != CacheItem.CacheStatus.PLAYING;
  }

  /**
   * Redraws the whole screen for the track at index. If the playlist has no item there, nothing
   * changes, trackIndex included. The views, cache status, seek position, menus and play buttons
   * all depend on trackIndex, so it is set before any of them.
   */
  private void loadTrack(int index)
  {
    if (playlist == null)
      return;

    AudioItem track = playlist.getItem(index);
    if (track == null)
      return;

    trackIndex = index;
    String title = track.title;
    String description = track.description;
    String trackNumber = "";
    String rawDate = track.pubDate;
    String formattedDate = "";

    // A parseable pubDate is shown relative to now, rounded to minutes, with abbreviated units and
    // months. An unparseable one is shown as it stands. An empty or null one hides the date view.
    if (rawDate != null && rawDate.length() > 0)
    {
      Date parsedDate = DateParser.parse(rawDate);
      Date currentDate = new Date();
      if (parsedDate != null)
      {
        CharSequence relative = DateUtils
          .getRelativeTimeSpanString(
            parsedDate.getTime(),
            currentDate.getTime(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
        formattedDate = relative.toString();
      }
      else
      {
        formattedDate = rawDate;
      }
    }

    TextView titleText = (TextView)findViewById(R.id.title_text);
    if (titleText != null)
      titleText.setText(title);

    TextView trackTextView = (TextView)findViewById(R.id.track_text);
    if (trackIndex != -1 && playlist != null)
    {
      // One-based for display. For example, index 0 in a twelve-item playlist formats x_of_y with
      // 1 and 12.
      trackNumber = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
      if (trackTextView != null)
      {
        trackTextView.setText(trackNumber);
        trackTextView.setVisibility(View.VISIBLE);
      }
    }
    else if (trackTextView != null)
    {
      trackTextView.setVisibility(View.GONE);
    }

    TextView dateTextView = (TextView)findViewById(R.id.date_text);
    if (formattedDate != null && formattedDate.length() > 0)
    {
      if (dateTextView != null)
      {
        dateTextView.setText(formattedDate);
        dateTextView.setVisibility(View.VISIBLE);
      }
    }
    else if (dateTextView != null)
    {
      dateTextView.setVisibility(View.GONE);
    }

    TextView descriptionText = (TextView)findViewById(R.id.description_text);
    if (descriptionText != null)
    {
      descriptionText.setText(description != null ? description
        : getString(R.string.no_description));
    }

    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView)findViewById(R.id.artist_text);
    if ("".length() > 0)
    {
      if (artistHeading != null)
        artistHeading.setVisibility(View.VISIBLE);
      if (artistLine != null)
        artistLine.setVisibility(View.VISIBLE);
      if (artistText != null)
      {
        artistText.setText("");
        artistText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeading != null)
        artistHeading.setVisibility(View.GONE);
      if (artistLine != null)
        artistLine.setVisibility(View.GONE);
      if (artistText != null)
        artistText.setVisibility(View.GONE);
    }

    // Clears the status text from the previous track before reading this one's state.
    refreshCacheStatus(track.uri);

    // The download bar stays visible only while this file is downloading. Otherwise a bar left
    // over from another episode is hidden.
    CacheItem.CacheStatus status = getCacheStatus(track.uri);
    if (status != CacheItem.CacheStatus.DOWNLOADING)
      hideDownloadProgress();

    // Durations are in seconds and the bar works in milliseconds. For example, 1800 s gives a
    // maximum of 1,800,000. A zero duration leaves the previous maximum and total label untouched.
    int durationSecs = track.duration;
    if (durationSecs > 0)
    {
      String formatted = TimeFormat.formatDuration(durationSecs);
      setTotalTime(formatted);
      if (getSeekBar() != null)
        seekBar.setMax(durationSecs * 1000);
    }

    // After the new maximum, so the bar does not clamp the position to the previous one.
    restoreSeekProgress(track.uri);

    // The goto item, the download entries and the buttons all depend on the new trackIndex, so
    // they are refreshed last.
    updateGotoItemVisibility();
    updateMenuItems();
    syncPlaybackState();

    // Its return value is not used here. The event name built on the next line carries the podcast
    // name.
    getActivityTitleForAnalytics();
    Analytics.trackEvent(
      "Podcast (" + ResourceLookup.getPodcastName(this, podcastResId) + ")",
      "Show Track", title);
  }

  /**
   * True when the player holds this same playlist, on any track.
   */
  private boolean isPlaylistActive()
  {
    return audioService != null && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Only the DOWNLOADING state counts. QUEUED does not. Compare isQueuedOrDownloading.
   */
  private boolean isDownloading(String fileUri)
  {
    if (cacheService == null)
      return false;
    CacheItem.CacheStatus status = cacheService.getState(fileUri);
    return status == CacheItem.CacheStatus.DOWNLOADING;
  }

  /**
   * Compares the playlist's own current index with the track on screen. It does not look at the
   * player.
   */
  private boolean isCurrentPlaylistTrack()
  {
    return playlist != null && playlist.getCurrentIndex() == trackIndex;
  }

  private boolean isQueuedOrDownloading(String fileUri)
  {
    if (cacheService == null)
      return false;
    CacheItem.CacheStatus status = cacheService.getState(fileUri);
    return status == CacheItem.CacheStatus.QUEUED
      || status == CacheItem.CacheStatus.DOWNLOADING;
  }

  /**
   * Checks only that the player holds this playlist with its current index on this track. It is
   * also true while that track is paused or stopped.
   */
  private boolean isTrackPlaying()
  {
    return audioService != null && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist())
      && audioService.currentIndex == trackIndex;
  }

  /**
   * Compares against this screen's item, not against the player's. Returns false for a null or
   * empty uri.
   */
  private boolean isCurrentFile(String fileUri)
  {
    if (fileUri == null || fileUri.length() <= 0)
      return false;
    String currentUri = getCurrentItemUri();
    return fileUri.equals(currentUri);
  }

  /**
   * Returns NONE when the cache is not bound.
   */
  private CacheItem.CacheStatus getCacheStatus(String fileUri)
  {
    if (cacheService != null)
      return cacheService.getState(fileUri);
    return CacheItem.CacheStatus.NONE;
  }

  /**
   * Acts only when the player is on this very track. The cache is marked PAUSED first, so status
   * reads taken before the player's broadcast already see the pause. The command then goes through
   * startService as a PAUSE action.
   */
  private void pausePlayback()
  {
    if (audioService != null && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist())
      && audioService.currentIndex == trackIndex)
    {
      if (cacheService != null)
        cacheService.setState(getCurrentItemUri(), CacheItem.CacheStatus.PAUSED);
      Intent pauseIntent = new Intent("philosophy.quotes.dubapps.audio.action.PAUSE", null,
        getApplicationContext(), AudioService.class);
      startService(pauseIntent);
    }
  }

  /**
   * Returns 0 when the bar cannot be found, so playback then starts from the beginning.
   */
  private int getSeekProgress()
  {
    if (getSeekBar() != null)
      return seekBar.getProgress();
    return 0;
  }

  private void setStatusMessage(String message)
  {
    if (statusText == null)
      statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null)
      statusText.setText(message);
  }

  /**
   * Returns an empty string when there is no playlist or no item at trackIndex.
   */
  private String getCurrentItemUri()
  {
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
        return item.uri;
    }
    return "";
  }

  /**
   * Does nothing until the cache is bound. The cache connection calls this again once it connects.
   */
  private void refreshCacheStatus(String fileUri)
  {
    if (cacheService != null)
    {
      CacheItem.CacheStatus status = cacheService.getState(fileUri);
      updateStatusText(status);
    }
  }

  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    if (downloadProgress != null)
      downloadProgress.setVisibility(View.GONE);
  }

  /**
   * A saved position of 0 or less shows the bar at its start.
   */
  private void restoreSeekProgress(String fileUri)
  {
    // Without a bound cache the bar keeps its current position. The cache connection restores it
    // later.
    if (cacheService != null)
    {
      int progress = Math.max(cacheService.getProgress(fileUri), 0);
      if (getSeekBar() != null)
      {
        seekBar.setProgress(progress);
        String timeStr = TimeFormat.formatTime(progress);
        setCurrentTime(timeStr);
      }
    }
  }

  /**
   * The "go to current track" item shows only while the player holds this playlist and its current
   * index is another track. The menu is invalidated only when the visibility actually flips.
   */
  private void updateGotoItemVisibility()
  {
    if (gotoCurrentItem == null)
      return;

    boolean oldVisible = gotoCurrentItem.isVisible();
    boolean newVisible = true;
    // Any one of these conditions hides the item. For example, the player on track 3 with this
    // screen on track 5 shows it, while both on track 5 hides it.
    if (audioService == null || trackIndex == -1 || !isPlaylistActive()
      || isCurrentPlaylistTrack())
    {
      newVisible = false;
    }

    if (oldVisible != newVisible)
    {
      gotoCurrentItem.setVisible(newVisible);
      supportInvalidateOptionsMenu();
    }
  }

  private void setTotalTime(String totalTimeStr)
  {
    if (totalTimeText == null)
      totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setText(totalTimeStr);
  }

  /**
   * Brings the download, cancel and delete items up to date. The options menu is invalidated once
   * at the end, and only if at least one visibility changed. Download shows for a downloadable,
   * not-yet-downloaded file that canDownload allows. Cancel shows only while the file is
   * downloading. Delete shows for a downloaded file. Without a cache binding or a playlist, all
   * three are hidden.
   */
  private void updateMenuItems()
  {
    boolean menuChanged = false;
    if (cacheService != null && playlist != null)
    {
      String fileUri = getCurrentItemUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isDownloadable = item != null && item.isDownloadable()
        && !cacheService.isDownloaded(fileUri);

      if (downloadItem != null)
      {
        boolean oldVisible = downloadItem.isVisible();
        boolean newVisible = isDownloadable && canDownload(fileUri);
        if (oldVisible != newVisible)
        {
          downloadItem.setVisible(newVisible);
          menuChanged = true;
        }
      }

      if (cancelDownloadItem != null)
      {
        boolean oldVisible = cancelDownloadItem.isVisible();
        boolean newVisible = isDownloadable && isDownloading(fileUri);
        if (oldVisible != newVisible)
        {
          cancelDownloadItem.setVisible(newVisible);
          menuChanged = true;
        }
      }

      if (deleteItem != null)
      {
        boolean oldVisible = deleteItem.isVisible();
        boolean newVisible = cacheService.isDownloaded(getCurrentItemUri());
        if (oldVisible != newVisible)
        {
          deleteItem.setVisible(newVisible);
          menuChanged = true;
        }
      }
    }
    else
    {
      if (downloadItem != null && downloadItem.isVisible())
      {
        downloadItem.setVisible(false);
        menuChanged = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        menuChanged = true;
      }
      if (deleteItem != null && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        menuChanged = true;
      }
    }

    // Invalidating runs onPrepareOptionsMenu, which recomputes these items and also counts QUEUED
    // for the cancel item.
    if (menuChanged)
      supportInvalidateOptionsMenu();
  }

  private void setCurrentTime(String currentTimeStr)
  {
    if (currentTimeText == null)
      currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setText(currentTimeStr);
  }

  /**
   * Reads the player directly and mirrors the STATE_CHANGED handling in AudioServiceReceiver, so
   * the screen is right even when no broadcast arrives. Returns early until the player is bound.
   */
  private void syncPlaybackState()
  {
    if (audioService == null)
      return;

    boolean isPlaying = audioService.isPlaying();
    updatePlayPauseButtons(isPlaying);

    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
    // Playing and Stopped let the cache's state, such as DOWNLOADED, override the plain label.
    // Paused makes the time label blink.
    if (playbackState == AudioService.PlaybackState.Playing)
    {
      refreshSeekBar();
      stopBlinking();
      CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
      status = resolveStatus(getCurrentItemUri(), status);
      updateStatusText(status);
    }
    else if (playbackState == AudioService.PlaybackState.Paused)
    {
      startBlinking();
      updateStatusText(CacheItem.CacheStatus.PAUSED);
    }
    else if (playbackState == AudioService.PlaybackState.Stopped)
    {
      resetSeekBar();
      stopBlinking();
      CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
      status = resolveStatus(getCurrentItemUri(), status);
      updateStatusText(status);
    }
    else if (playbackState == AudioService.PlaybackState.Preparing)
    {
      // "Buffering" shows only for a downloadable item with no local copy, since a cached file
      // needs no buffering.
      stopBlinking();
      if (playlist != null)
      {
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null && item.isDownloadable())
        {
          if (cacheService == null || !cacheService.isDownloaded(item.uri))
            setStatusMessage(getString(R.string.buffering));
        }
      }
    }
  }

  /**
   * Also used when another track or player takes over, so this screen no longer shows the old
   * position.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Always looks the bar up again because onStop clears it. Returns early until the player is
   * bound. When the player holds this track, the maximum and position come from the player and a
   * one-second updater is scheduled while it plays. Otherwise the position comes from the cache's
   * saved progress. The change listener is reinstalled on every call.
   */
  private void refreshSeekBar()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null || audioService == null)
      return;

    boolean inSameList = false;
    boolean isCurrentTrack = false;
    if (playlist != null)
      inSameList = playlist.isSamePlaylist(audioService.getPlaylist());
    isCurrentTrack = inSameList && audioService.currentIndex == trackIndex;

    // hasTrack is checked as well, so a player that holds this playlist but has nothing loaded
    // falls through to the cached position.
    if (audioService.hasTrack() && isCurrentTrack)
    {
      int maxPos = audioService.getDuration();
      seekBar.setMax(maxPos);

      int currentPos = audioService.getPosition();
      if (currentPos > 0)
      {
        seekBar.setProgress(currentPos);
        setCurrentTime(TimeFormat.formatTime(currentPos));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }

      int duration = audioService.getDuration();
      if (duration > 0)
        setTotalTime(TimeFormat.formatTime(duration));
      else
        setTotalTime("0:00");

      // Starts the once-a-second refresh chain that progressUpdater keeps alive while playback
      // continues.
      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000L);
    }
    else
    {
      // Shows the saved resume position. For example, a cached progress of 95000 ms puts the bar
      // at 95000 with the matching time label. Without a cache the bar goes to 0 and the label is
      // left as it was.
      AudioItem item = null;
      if (playlist != null)
        item = playlist.getItem(trackIndex);
      if (cacheService != null && item != null)
      {
        int progress = cacheService.getProgress(item.uri);
        if (progress > 0)
        {
          seekBar.setProgress(progress);
          String timeStr = TimeFormat.formatTime(progress);
          setCurrentTime(timeStr);
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      else
      {
        seekBar.setProgress(0);
      }
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // Only drags by the user count. The setProgress calls made elsewhere pass fromUser false
        // and do not seek.
        if (fromUser && audioService != null)
        {
          boolean inSameList = false;
          boolean isCurrentTrack = false;
          if (playlist != null)
            inSameList = playlist.isSamePlaylist(audioService.getPlaylist());
          isCurrentTrack = inSameList && audioService.currentIndex == trackIndex;

          // Seeks the player only when it is on this track. Otherwise the dragged position is just
          // saved in the cache, and playTrack later sends it as SEEK_TO.
          if (isCurrentTrack)
            audioService.seekTo(progress);

          Podcast34631_Episode.this.setCurrentTime(TimeFormat.formatTime(progress));
          if (cacheService != null)
            cacheService.setProgress(getCurrentItemUri(), progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });

    // The pause button shows only when the player is playing this very track.
    boolean showPause = audioService.isPlaying() && isCurrentTrack;
    updatePlayPauseButtons(showPause);
  }

  /**
   * The timer only exists once the instance initializer at the end of the class has run, so the
   * null check covers nothing else.
   */
  private void startBlinking()
  {
    if (blinkTimer != null)
      blinkTimer.start();
  }

  /**
   * Needs the time view to have been looked up by setCurrentTime. The time is left visible so a
   * stopped blink does not leave it hidden.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null && currentTimeText != null)
    {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Also called before each analytics event, where its return value is not used.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast34631_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The resource array lists the activity classes the base class treats as parents.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  /**
   * Delegates to the shared helper with the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
    finish();
    super.onBackPressed();
  }

  /**
   * The ids match those added in onCreateContextMenu: 11 download and play, 12 download, 13 cancel
   * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    // Stream always plays in STREAM mode, whatever the saved play mode.
    case 14:
      Podcast34631_Episode.this.playTrack(PlayMode.STREAM);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast34631");
      return true;
    // With a bound cache the download is requested directly. Otherwise a DOWNLOAD intent is sent
    // to the cache service with autoplay off.
    case 12:
      if (cacheService != null)
      {
        cacheService.downloadIfNeeded(getCurrentItemUri(), false);
      }
      else
      {
        Intent downloadIntent = new Intent(
          "philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
          getApplicationContext(), AudioCacheService.class);
        downloadIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentItemUri());
        downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
        startService(downloadIntent);
      }
      return true;
    // Builds a PendingIntent that plays this track, with a new request code from
    // RequestCodes.next. The cache fires it when the download completes.
    case 11:
      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          int requestCode = RequestCodes.next();
          PendingIntent pendingIntent = Podcast34631.createPlayPendingIntent(
            Podcast34631_Episode.this, playlist, trackIndex,
            audioItem.title, requestCode);
          if (cacheService != null)
          {
            cacheService.startDownload(getCurrentItemUri(), false, true, pendingIntent);
          }
          else
          {
            Intent downloadIntent = new Intent(
              "philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentItemUri());
            downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", true);
            downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(downloadIntent);
          }
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Podcast Episode", "Play", "Podcast34631");
        }
      }
      return true;
    // Seeks the player's current item to 0 and clears that item's saved progress, even when the
    // screen shows another track. The bar is reset only if the player is on this track.
    case 18:
      if (isPlaylistActive())
      {
        audioService.seekTo(0);
        if (cacheService != null && playlist != null)
        {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null)
            cacheService.setProgress(audioItem.uri, 0);
        }
        if (getSeekBar() != null && isTrackPlaying())
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    // Pause is offered only when the player holds this track. The check repeats the one inside
    // pausePlayback.
    case 16:
      if (isTrackPlaying())
        pausePlayback();
      return true;
    case 17:
      if (isPlaylistActive())
      {
        Intent stopIntent = new Intent("philosophy.quotes.dubapps.audio.action.STOP", null,
          getApplicationContext(), AudioService.class);
        startService(stopIntent);
      }
      return true;
    // Play uses the play mode read from preferences in onStart.
    case 15:
      Podcast34631_Episode.this.playTrack(playMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast34631");
      return true;
    // Only works with a bound cache. No intent fallback is used here.
    case 13:
      if (cacheService != null)
        cacheService.cancelDownload(getCurrentItemUri());
      return true;
    case 19:
      if (cacheService != null)
      {
        cacheService.deleteCache(getCurrentItemUri());
      }
      else
      {
        Intent deleteIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null,
          getApplicationContext(), AudioCacheService.class);
        deleteIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentItemUri());
        startService(deleteIntent);
      }
      return true;
    default:
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Builds the controls and the context-menu hooks. The track itself is loaded in onStart once the
   * playlist is known.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast34631_activity_title);

    // The episode controls are inflated into the stub. With NO_ID as the inflated id, the inflated
    // root keeps the id from its own layout. If inflation returns null, the stub is hidden.
    ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlStub != null)
    {
      musicControlStub.setLayoutResource(R.layout.episode_controls);
      musicControlStub.setInflatedId(View.NO_ID);
      View inflated = musicControlStub.inflate();
      if (inflated == null)
        musicControlStub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      // A long press on either button or on the layout opens the context menu built in
      // onCreateContextMenu.
      registerForContextMenu(playButton);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }

    if (buttonsLayout == null)
      buttonsLayout = findViewById(R.id.buttons);
    if (buttonsLayout != null)
      registerForContextMenu(buttonsLayout);

    if (podcastResId == -1)
      podcastResId = ResourceLookup.getResourceId(this,
        "philosophy.quotes.dubapps.Podcast34631");

    // Restores the saved track index. onStart then loads it after fetching the playlist.
    if (savedInstanceState != null)
    {
      trackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && trackIndex != -1)
      {
        loadTrack(trackIndex);
      }
    }

    // Reads the TRACK_INDEX extra, with -1 when it is absent, and fetches the current playlist
    // before loading.
    if (playlist != null && trackIndex == -1)
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        int index = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast34631_PlaylistManager.getCurrentPlaylist();
        loadTrack(index);
      }
    }

    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies one.
    applyTintColor(-1);
  }

  /**
   * Builds the long-press menu from the current cache and player state, and only when both the
   * cache and the playlist are present. A downloadable file that is not yet downloaded gets the
   * download, cancel, stream, pause and stop entries. Any other item gets play, pause and stop.
   * Rewind and delete depend on the seek position and the cached copy.
   */
  @Override
  public void onCreateContextMenu(android.view.ContextMenu menu, View v,
    android.view.ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    if (menu == null)
      return;

    menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (cacheService != null && playlist != null)
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null && item.isDownloadable()
        && !cacheService.isDownloaded(getCurrentItemUri()))
      {
        // Download and download-and-play are offered only while downloads are enabled and
        // canDownload allows the file.
        if (downloadsEnabled && canDownload(getCurrentItemUri()))
        {
          addMenuItemIfAbsent(menu, 11,
            R.string.audio_context_menu_download_and_play);
          addMenuItemIfAbsent(menu, 12,
            R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentItemUri()))
          addMenuItemIfAbsent(menu, 13,
            R.string.audio_context_menu_cancel_download);

        // Stream is left out once the file is already streaming, downloading, downloaded, playing
        // or paused.
        String uri = getCurrentItemUri();
        boolean showStream = true;
        if (cacheService != null)
        {
          CacheItem.CacheStatus status = cacheService.getState(uri);
          if (status == CacheItem.CacheStatus.STREAMING
            || status == CacheItem.CacheStatus.DOWNLOADING
            || status == CacheItem.CacheStatus.DOWNLOADED
            || status == CacheItem.CacheStatus.PLAYING
            || status == CacheItem.CacheStatus.PAUSED)
          {
            showStream = false;
          }
        }
        if (showStream)
          addMenuItemIfAbsent(menu, 14,
            R.string.audio_context_menu_stream);

        // Pause needs the player actually playing this track. Stop also accepts a paused track.
        if (isTrackPlaying() && audioService.isPlaying())
          addMenuItemIfAbsent(menu, 16,
            R.string.audio_context_menu_pause);
        if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
          addMenuItemIfAbsent(menu, 17,
            R.string.audio_context_menu_stop);
      }
      else
      {
        // With no bound player, isTrackPlaying is false, so the condition short-circuits and Play
        // is always added.
        if (audioService == null)
        {
          if (!isTrackPlaying() || !audioService.isPlaying())
            addMenuItemIfAbsent(menu, 15,
              R.string.audio_context_menu_play);
        }
        else
        {
          if (!isTrackPlaying() || !audioService.isPlaying())
            addMenuItemIfAbsent(menu, 15,
              R.string.audio_context_menu_play);
          if (isTrackPlaying() && audioService.isPlaying())
            addMenuItemIfAbsent(menu, 16,
              R.string.audio_context_menu_pause);
          if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            addMenuItemIfAbsent(menu, 17,
              R.string.audio_context_menu_stop);
        }
      }

      // Rewind is offered only when the bar is past its start.
      if (seekBar != null && seekBar.getProgress() > 0)
        addMenuItemIfAbsent(menu, 18,
          R.string.audio_context_menu_rewind);

      // Delete appears for any downloaded file, whichever branch ran above.
      if (cacheService.isDownloaded(getCurrentItemUri()))
        addMenuItemIfAbsent(menu, 19,
          R.string.audio_context_menu_delete);
    }
  }

  /**
   * Keeps references to the items that updateMenuItems and onPrepareOptionsMenu toggle later.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    // When sharing is on, the share item always stays on the toolbar with the share icon.
    // Otherwise it is removed from the menu.
    if (shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * Adopts the playlist manager's current playlist when it has one. An intent without TRACK_INDEX
   * leaves the shown track as it is.
   */
  @Override
  public void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      setIntent(intent);
      Playlist newPlaylist = Podcast34631_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
        playlist = newPlaylist;
      int index = intent.getIntExtra("TRACK_INDEX", -1);
      if (index != -1)
      {
        loadTrack(index);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent = null;

    switch (item.getItemId())
    {
    // Shares text such as "title (artist, album, date) uri", wrapped in the listening_to string.
    // For example, a title "Ep 5" with an artist "A" and a parseable date gives "Ep 5 (A, <date>)
    // <uri>". A date alone gives "Ep 5 (<date>) <uri>" with no comma. With no artist, album or
    // date, it gives "Ep 5 <uri>".
    case R.id.share:
      String shareText = "";
      String title = getTitle().toString();
      String trackTitle = title;

      if (playlist != null)
      {
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null)
        {
          trackTitle = audioItem.title;
          String artist = audioItem.artist;
          String album = audioItem.album;
          String date = audioItem.pubDate;

          boolean hasArtist = artist != null && artist.length() > 0;
          boolean hasAlbum = album != null && album.length() > 0;
          boolean hasDate = date != null && date.length() > 0;

          if (hasArtist || hasAlbum || hasDate)
          {
            trackTitle += " (";
            // Each part is added only if present. A date that does not parse is left out.
            if (hasArtist)
            {
              trackTitle += artist;
              if (hasAlbum)
                trackTitle += ", " + album;
              if (hasDate)
              {
                Date parsedDate = DateParser.parse(date);
                if (parsedDate != null)
                {
                  CharSequence formatted = DateUtils
                    .formatDateTime(this, parsedDate.getTime(),
                      DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_DATE);
                  trackTitle += ", " + formatted;
                }
              }
            }
            else if (hasAlbum)
            {
              trackTitle += album;
              if (hasDate)
              {
                Date parsedDate = DateParser.parse(date);
                if (parsedDate != null)
                {
                  CharSequence formatted = DateUtils
                    .formatDateTime(this, parsedDate.getTime(),
                      DateUtils.FORMAT_ABBREV_ALL
                        | DateUtils.FORMAT_SHOW_DATE);
                  trackTitle += ", " + formatted;
                }
              }
            }
            else if (hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              if (parsedDate != null)
              {
                CharSequence formatted = DateUtils
                  .formatDateTime(this, parsedDate.getTime(),
                    DateUtils.FORMAT_ABBREV_ALL
                      | DateUtils.FORMAT_SHOW_DATE);
                trackTitle += formatted.toString();
              }
            }
            trackTitle += ")";
          }
          trackTitle += " ";
          shareText = trackTitle + audioItem.uri;
        }
        title = shareText;
      }
      intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT,
        getString(R.string.listening_to, new Object[] { title }));
      startActivity(intent);
      return true;
    case R.id.preferences:
      intent = new Intent(this, PodcastPreferences.class);
      startActivity(intent);
      return true;
    // Loads the playlist's current track. A -1 index shows a toast instead.
    case R.id.goto_current_track:
      if (playlist != null)
      {
        int currentIndex = playlist.getCurrentIndex();
        if (currentIndex != -1)
        {
          loadTrack(currentIndex);
        }
        else
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      return true;
    // Same steps as context entry 18.
    case R.id.rewind:
      if (isPlaylistActive())
      {
        audioService.seekTo(0);
        if (cacheService != null && playlist != null)
        {
          AudioItem audioItem = playlist.getCurrentItem();
          if (audioItem != null)
            cacheService.setProgress(audioItem.uri, 0);
        }
        if (getSeekBar() != null && isTrackPlaying())
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
      }
      return true;
    case R.id.stop:
      if (isPlaylistActive())
      {
        Intent stopIntent = new Intent("philosophy.quotes.dubapps.audio.action.STOP", null,
          getApplicationContext(), AudioService.class);
        startService(stopIntent);
      }
      return true;
    case R.id.download:
      if (cacheService != null)
      {
        cacheService.downloadIfNeeded(getCurrentItemUri(), false);
      }
      else
      {
        Intent downloadIntent = new Intent(
          "philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null,
          getApplicationContext(), AudioCacheService.class);
        downloadIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentItemUri());
        downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
        startService(downloadIntent);
      }
      return true;
    case R.id.cancel_download:
      if (cacheService != null)
      {
        cacheService.cancelDownload(getCurrentItemUri());
      }
      return true;
    case R.id.delete:
      if (cacheService != null)
      {
        cacheService.deleteCache(getCurrentItemUri());
      }
      else
      {
        Intent deleteIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null,
          getApplicationContext(), AudioCacheService.class);
        deleteIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentItemUri());
        startService(deleteIntent);
      }
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  /**
   * Recomputes every toggled item from scratch. This runs after each supportInvalidateOptionsMenu
   * call. Goto shows when the player holds this playlist and its current index is set and differs
   * from the track on screen.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (gotoCurrentItem != null)
    {
      boolean visible = false;
      if (playlist != null && audioService != null)
      {
        boolean inSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        visible = inSameList && currentIndex != -1 && currentIndex != trackIndex;
      }
      gotoCurrentItem.setVisible(visible);
    }

    if (downloadsEnabled && cacheService != null && playlist != null)
    {
      String fileUri = getCurrentItemUri();
      AudioItem item = playlist.getItem(trackIndex);
      boolean isDownloadable = item != null && item.isDownloadable()
        && !cacheService.isDownloaded(fileUri);
      if (downloadItem != null)
        downloadItem.setVisible(isDownloadable && canDownload(fileUri));
      // Cancel counts QUEUED as well as DOWNLOADING, so a queued download can be cancelled from
      // here.
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileUri));
      if (deleteItem != null)
        deleteItem.setVisible(cacheService.isDownloaded(getCurrentItemUri()));
    }
    else
    {
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    outState.putInt("Track", trackIndex);
  }

  /**
   * Fetches the playlist and loads the track, then reads the play mode, binds both services,
   * registers the three receivers, and finally looks up the seek bar again. Neither service is
   * bound yet during loadTrack here, so the connection callbacks fill in the seek position, the
   * cache status and the menus afterwards.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    if (playlist == null)
      playlist = Podcast34631_PlaylistManager.getCurrentPlaylist();

    if (playlist != null)
    {
      // A saved or earlier index takes precedence over the intent's TRACK_INDEX.
      if (trackIndex != -1)
      {
        loadTrack(trackIndex);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          int index = intent.getIntExtra("TRACK_INDEX", -1);
          if (index != -1)
          {
            loadTrack(index);
          }
        }
      }
    }

    // Read on every start, so a preference changed on another screen takes effect on return.
    playMode = PodcastPreferences.getDefaultPlayMode(this);

    if (!audioConnected && !audioBindRequested)
    {
      audioBindRequested = true;
      // This only binds; it does not start the player. startAndBindAudio starts it when playback
      // begins.
      Intent bindIntent = new Intent("philosophy.quotes.dubapps.audio.action.START", null,
        getApplicationContext(), AudioService.class);
      bindIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
      bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache is started as well as bound, so downloads go on after onStop unbinds.
    // BIND_IMPORTANT raises its priority while bound.
    if (!cacheBound && !cacheBindRequested)
    {
      cacheBindRequested = true;
      Intent cacheIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.START", null,
        getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheConnection,
        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound && cacheService != null)
    {
      // Same file loading as the cache connection callback, for the case of a binding that is
      // still live.
      cacheService.selectFile("audio_cache.dat");
      cacheService.loadAndMerge("Podcast34631_cache.dat");
    }

    // Receivers go through the local broadcast manager, so they only hear broadcasts sent inside
    // this app.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.broadcast.STATE_CHANGED");
      filter.addAction("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED");
      filter.addAction("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED");
      filter.addAction("philosophy.quotes.dubapps.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (downloadReceiver == null)
    {
      IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
      filter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
      filter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null)
        broadcastManager.registerReceiver(downloadReceiver, filter);
    }

    if (cacheReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED");
      filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED");
      filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED");
      filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
        broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // Looks the seek bar up again after onStop cleared it. Its values are filled in when
    // onServiceConnected calls this again.
    refreshSeekBar();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Saved before unbinding, because the steps below set cacheService to null.
    AudioCacheService.saveCache(this, cacheService);

    // Also unbinds when only the request has been made, since bindService has already been called
    // for it.
    if (audioConnected || audioBindRequested)
    {
      unbindService(audioConnection);
      audioConnected = false;
      audioBindRequested = false;
      audioService = null;
    }

    if (cacheBound || cacheBindRequested)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
      cacheService = null;
    }

    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (downloadReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloadReceiver);
      downloadReceiver = null;
    }

    if (cacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }

    // stopBlinking ends a paused episode's blinking; onServiceConnected starts it again when the
    // episode is still paused on return.
    stopBlinking();

    // Cleared so the next start looks these views up again.
    statusText = null;
    seekBar = null;
  }

  /**
   * A swatch of -1 leaves the control and header backgrounds unchanged. The tint is still applied,
   * and -1 there falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int newTintColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
      LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
      if (headerLayout != null)
        headerLayout.setBackgroundColor(toolbarColor);
    }
    applyTintColor(newTintColor);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Reconciles this screen's playlist with the player's. For the same playlist, the player's
   * instance is adopted so both share one current index. A player busy with another playlist keeps
   * it. An idle or empty player receives this one. With no playlist yet, the screen adopts the
   * player's playlist, but only if it was started by this screen type.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Returns before marking the connection live if the service's reference is gone.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      if (audioService == null)
        return;

      audioConnected = true;
      refreshSeekBar();

      if (playlist != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
          }
          else if (servicePlaylist.state == AudioService.PlaybackState.Preparing
            || servicePlaylist.state == AudioService.PlaybackState.Playing
            || servicePlaylist.state == AudioService.PlaybackState.Paused)
          {
            // keep service playlist
          }
          else
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }

        // Lets the goto item reflect the playlist that was just reconciled.
        supportInvalidateOptionsMenu();

        // Blinking starts only if the service is paused on exactly this track. Comparing the
        // items, not just the indexes, keeps a paused episode of another playlist from freezing
        // this display.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex
          && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
        {
          AudioItem currentItem = playlist.getCurrentItem();
          if (currentItem != null)
          {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (currentItem.isSameAs(serviceItem))
              startBlinking();
          }
        }
      }
      else
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0)
        {
          // Only player type 2 playlists are adopted. Their class name, or a name containing their
          // class-name suffix, must also match this activity.
          int playerType = audioService.getPlayerType();
          if (playerType == 2)
          {
            String className = Podcast34631_Episode.this.getClass().getName();
            if (!className.equals(servicePlaylist.className)
              && !className.contains(servicePlaylist.classNameSuffix))
            {
              return;
            }

            // Shows whatever track the player is currently on.
            playlist = servicePlaylist;
            loadTrack(playlist.getCurrentIndex());
          }
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioConnected = false;
      audioService = null;
    }
  };

  /**
   * Handles broadcasts from the file downloader, acting only when the broadcast's uri equals this
   * screen's file. Progress updates the status text and the download bar. Cancel and error clear
   * the bar and refresh the menus.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fileUri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0
          && fileUri.equals(getCurrentItemUri()))
        {
          long progress = intent.getLongExtra("philosophy.quotes.dubapps.extra.PROGRESS_BYTES", 0L);
          long total = intent.getLongExtra("philosophy.quotes.dubapps.extra.TOTAL_BYTES", 0L);
          // With a known total, both counts go to TimeFormat.toKb and the bar hides once progress
          // reaches the total. An unknown total of 0 shows only a byte count, with no bar update.
          if (total > 0L)
          {
            setStatusMessage(TimeFormat.formatProgress(context,
              progress, total,
              context.getString(R.string.downloading_x_of_y_bytesize)));
            int progressKb = TimeFormat.toKb(progress);
            int totalKb = TimeFormat.toKb(total);
            if (downloadProgress == null)
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            if (downloadProgress != null)
            {
              downloadProgress.setMax(totalKb);
              downloadProgress.setProgress(progressKb);
              downloadProgress.setVisibility(progressKb < totalKb
                ? View.VISIBLE : View.GONE);
            }
          }
          else
          {
            setStatusMessage(TimeFormat.formatBytes(context, progress,
              context.getString(R.string.downloading_x_bytesize)));
          }
          updateMenuItems();
        }
      }
      else if ("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fileUri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0
          && fileUri.equals(getCurrentItemUri()))
        {
          updateStatusText(CacheItem.CacheStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fileUri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
        if (fileUri != null && fileUri.length() > 0
          && fileUri.equals(getCurrentItemUri()))
        {
          // A non-empty message is shown inside the error_message string. Otherwise the generic
          // ERROR text is shown.
          String message = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0)
          {
            setStatusMessage(context.getString(R.string.error_message, message));
          }
          else
          {
            updateStatusText(CacheItem.CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  final class PauseClickListener implements View.OnClickListener
  {
    PauseClickListener() {}

    @Override
    public final void onClick(View view)
    {
      pausePlayback();
    }
  }

  final class PlayClickListener implements View.OnClickListener
  {
    PlayClickListener() {}

    @Override
    public final void onClick(View view)
    {
      Podcast34631_Episode.this.playTrack(playMode);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Podcast Episode", "Play", "Podcast34631");
    }
  }

  /**
   * On connecting, the cache selects "audio_cache.dat" and merges "Podcast34631_cache.dat" into
   * it. Then it refreshes the status and menus for the track on screen. cacheBound turns true even
   * when the reference is gone, so onStop still unbinds.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;

      if (cacheService != null)
      {
        cacheService.selectFile("audio_cache.dat");
        cacheService.loadAndMerge("Podcast34631_cache.dat");

        if (playlist != null)
        {
          AudioItem item = playlist.getItem(trackIndex);
          if (item != null)
          {
            refreshCacheStatus(item.uri);

            // The player is on this track only if it holds this playlist at this index. Then its
            // own position wins, and the cached position is restored only otherwise.
            boolean hasActivePlayer = false;
            boolean isCurrentTrack = false;
            if (audioService != null)
            {
              Playlist servicePlaylist = audioService.getPlaylist();
              boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
              boolean sameTrackIndex = audioService.currentIndex == trackIndex;
              if (!(isSamePlaylist && sameTrackIndex))
              {
                hasActivePlayer = false;
                isCurrentTrack = hasActivePlayer;
              }
              else
              {
                hasActivePlayer = true;
                isCurrentTrack = hasActivePlayer;
              }
            }
            boolean shouldRestoreProgress = !isCurrentTrack;
            if (shouldRestoreProgress)
              restoreSeekProgress(item.uri);
          }
          updateMenuItems();
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheService = null;
    }
  };

  /**
   * Handles broadcasts from the audio cache. LOADED reacts only to the two cache files this screen
   * uses. Every other action reacts only when its uri equals this screen's file.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action))
      {
        String filename = intent
          .getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
        if (filename != null
          && (filename.equals("audio_cache.dat")
            || filename
              .equals("Podcast34631_cache.dat")))
        {
          updateMenuItems();
        }
      }
      else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent
          .getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
          && fromUri.equals(getCurrentItemUri()))
        {
          updateMenuItems();
        }
      }
      else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED"
        .equals(action)
        || "philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE"
          .equals(action))
      {
        String fromUri = intent
          .getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
          && fromUri.equals(getCurrentItemUri()))
        {
          hideDownloadProgress();
          updateMenuItems();
          updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

          // The fromUri and playlist checks repeat ones already made. Only the cache binding can
          // actually be missing here.
          if (fromUri != null && cacheService != null && playlist != null)
          {
            // A download that finishes during its playback stores the player position with the
            // DOWNLOADED state, so switching to the cached file can resume there. Without a bound
            // service, or with one on another episode, the position is -1 and only the state is set.
            int progress = audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
              ? audioService.getPosition() : -1;
            if (progress != -1)
              cacheService.setItemState(fromUri, progress,
                CacheItem.CacheStatus.DOWNLOADED);
            else
              cacheService.setState(fromUri,
                CacheItem.CacheStatus.DOWNLOADED);
          }
        }
      }
      else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED"
        .equals(action))
      {
        String fromUri = intent
          .getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
          && fromUri.equals(getCurrentItemUri()))
        {
          // The "deleted" message shows for 4.5 seconds. The runnable then replaces it with the
          // player's state, or with the cache's state when the player is idle or unbound.
          setStatusMessage(
            context.getString(R.string.status_deleted));
          if (handler != null)
          {
            handler.postDelayed(new Runnable()
            {
              @Override
              public final void run()
              {
                if (audioService != null)
                {
                  if (audioService.isPlaying())
                  {
                    updateStatusText(
                      CacheItem.CacheStatus.PLAYING);
                  }
                  else if (audioService.isPaused())
                  {
                    updateStatusText(
                      CacheItem.CacheStatus.PAUSED);
                  }
                  else if (cacheService != null)
                  {
                    updateStatusText(cacheService.getState(
                      getCurrentItemUri()));
                  }
                }
                else if (cacheService != null)
                {
                  updateStatusText(cacheService
                    .getState(getCurrentItemUri()));
                }
                updateMenuItems();
              }
            }, 4500L);
          }
          Toast.makeText(
            Podcast34631_Episode.this,
            context.getString(R.string.downloaded_file_deleted),
            Toast.LENGTH_LONG).show();
        }
      }
      else if ("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED"
        .equals(action))
      {
        String fromUri = intent
          .getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
          && fromUri.equals(getCurrentItemUri()))
        {
          updateStatusText(CacheItem.CacheStatus.CANCELLED);
          updateMenuItems();
        }
      }
      else if ("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR"
        .equals(action))
      {
        String fromUri = intent
          .getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0
          && fromUri.equals(getCurrentItemUri()))
        {
          String message = intent
            .getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
          if (message == null || message.length() <= 0)
          {
            updateStatusText(CacheItem.CacheStatus.ERROR);
          }
          else
          {
            setStatusMessage(
              context.getString(R.string.error_message,
                message));
          }
          updateMenuItems();
        }
      }
      else if ("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE"
        .equals(action))
      {
        String fileUri = intent
          .getStringExtra("philosophy.quotes.dubapps.extra.FILE");
        if (fileUri != null && fileUri.length() > 0
          && fileUri.equals(getCurrentItemUri()))
        {
          String statusStr = intent
            .getStringExtra("philosophy.quotes.dubapps.extra.STATUS");
          if (statusStr != null)
          {
            // STATUS must name a CacheStatus constant. Any other string makes valueOf throw.
            CacheItem.CacheStatus status = CacheItem.CacheStatus
              .valueOf(statusStr);
            updateStatusText(status);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Handles broadcasts from the audio player: state changes, seek positions, track changes and
   * errors.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("philosophy.quotes.dubapps.broadcast.STATE_CHANGED".equals(action))
      {
        String stateStr = intent
          .getStringExtra("philosophy.quotes.dubapps.extra.STATE");
        int playerType = intent
          .getIntExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem)intent
          .getParcelableExtra("philosophy.quotes.dubapps.extra.CURRENT_ITEM");
        // Updates only for player type 2, and only when the broadcast's item is this playlist's
        // current item on the track shown. Any other broadcast means something else is playing, so
        // the display is reset to stopped.
        boolean shouldUpdate = playerType == 2
          && playlist != null
          && currentItem != null
          && playlist.getCurrentIndex() == trackIndex
          && currentItem
            .isSameAs(playlist.getCurrentItem());

        if (!shouldUpdate)
        {
          resetSeekBar();
          updatePlayPauseButtons(false);
          stopBlinking();
        }
        else
        {
          // STATE must name a PlaybackState constant. Another value makes valueOf throw.
          AudioService.PlaybackState state = AudioService.PlaybackState
            .valueOf(stateStr);
          updatePlayPauseButtons(
            state == AudioService.PlaybackState.Playing);

          if (state == AudioService.PlaybackState.Playing)
          {
            refreshSeekBar();
            stopBlinking();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
            status = resolveStatus(getCurrentItemUri(), status);
            updateStatusText(status);
          }
          else if (state == AudioService.PlaybackState.Paused)
          {
            startBlinking();
            updateStatusText(CacheItem.CacheStatus.PAUSED);
          }
          else if (state == AudioService.PlaybackState.Stopped)
          {
            resetSeekBar();
            stopBlinking();
            CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
            status = resolveStatus(getCurrentItemUri(), status);
            updateStatusText(status);
          }
          else if (state == AudioService.PlaybackState.Preparing)
          {
            stopBlinking();
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(trackIndex);
              if (item != null && item.isDownloadable())
              {
                if (cacheService == null || !cacheService.isDownloaded(item.uri))
                  setStatusMessage(getString(R.string.buffering));
              }
            }
          }

          // Playing can mean the player moved within this playlist, so the goto item is rechecked.
          if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing)
            updateGotoItemVisibility();
        }
      }
      else if ("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action))
      {
        String fileUri = intent
          .getStringExtra("philosophy.quotes.dubapps.extra.FILE");
        // Positions for other files are ignored. A matching one moves the bar and is also saved as
        // the resume position.
        if (isCurrentFile(fileUri))
        {
          int position = intent.getIntExtra(
            "philosophy.quotes.dubapps.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(position);
            String timeStr = TimeFormat.formatTime(position);
            setCurrentTime(timeStr);
          }
          if (cacheService != null)
            cacheService.setProgress(fileUri, position);
        }
      }
      else if ("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED"
        .equals(action))
      {
        // not used
      }
      else if ("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action))
      {
        int newIndex = intent.getIntExtra(
          "philosophy.quotes.dubapps.extra.TRACK_INDEX", -1);
        // Follows the service to its new track of this playlist. An equal index is ignored to
        // avoid reloading the screen.
        if (newIndex != trackIndex && isPlaylistActive())
        {
          loadTrack(newIndex);
        }
      }
      else if ("philosophy.quotes.dubapps.broadcast.ERROR".equals(action)
        && audioService != null)
      {
        // Errors count only while the player is bound.
        updateStatusText(CacheItem.CacheStatus.ERROR);
      }
    }
  }

  /**
   * Refreshes the bar from the player while this track plays or is paused. It reschedules itself
   * every second only while playing, so a pause ends the chain after one last update.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (seekBar != null && audioService != null
        && (audioService.isPlaying() || audioService.isPaused()))
      {
        boolean inSameList = false;
        boolean isCurrentTrack = false;
        if (playlist != null)
          inSameList = playlist.isSamePlaylist(audioService.getPlaylist());
        isCurrentTrack = inSameList && audioService.currentIndex == trackIndex;

        if (isCurrentTrack)
        {
          int position = audioService.getPosition();
          if (position > 0)
          {
            seekBar.setProgress(position);
            String timeStr = TimeFormat.formatTime(position);
            setCurrentTime(timeStr);
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }

        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  {
    // Instance initializer, run before the constructor body. The blink runnable alternates the
    // current-time label between visible and invisible on each tick of BlinkTimer. stopBlinking
    // leaves it visible.
    blinkTimer = new BlinkTimer(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeText != null)
        {
          if (blinkOn)
            currentTimeText.setVisibility(View.VISIBLE);
          else
            currentTimeText.setVisibility(View.INVISIBLE);
          blinkOn = !blinkOn;
        }
      }
    });
  }
}
