/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream, download
 * or delete it. In onStart the activity binds to an audio playback service and an audio cache
 * service, and in onStop it releases both. The two ServiceConnection callbacks reconcile this
 * screen's playlist and trackIndex with the service's copy and restore the cached resume position.
 * Three local broadcast receivers, registered between onStart and onStop, turn playback, download
 * and cache events into status text, seek bar, play/pause buttons and menu visibility, acting only
 * when an event's URI matches the shown episode. The shown episode changes through showTrack,
 * called from onStart, onNewIntent, track-change broadcasts and the go-to-current-track menu item.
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

public class Podcast_1587043532_d78a6628e4_Episode extends AndromoActivity
{
    /**
     * -1 means the podcast's title has not been looked up yet. onCreate resolves it once.
     */
    int podcastId = -1;
    /**
     * Background color taken from the toolbar swatch and applied to the controls and header in
     * onToolbarSwatchReady. It stays at its default while the swatch reports -1.
     */
    private int toolbarColor;
    /**
     * Index into playlist of the episode on screen, or -1 before any track is shown.
     * getCurrentUri, the receivers' filters and the isCurrent* checks all compare against it, and
     * onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share entry. When true, the entry is pinned to
     * the toolbar with a share icon.
     */
    private boolean showShareItem = false;
    /**
     * Gates the download and download-and-play context entries and the download, cancel and delete
     * options entries in onPrepareOptionsMenu. Being static, it is shared by every instance of
     * this activity.
     */
    private static boolean downloadsEnabled;
    /**
     * Shared helper whose only use here is the reachability check in isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Obtained in onCreate. onStart registers the three receivers with it and onStop unregisters
     * them, so events reach this screen only while it is started.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is null while unregistered. onStart creates and registers one only when
     * its field is null, and onStop nulls it after unregistering, so each receiver is registered
     * at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Playback service taken from the binder in audioConnection. It is null before binding, after
     * a disconnect and after onStop, which is why every use is null-checked.
     */
    private AudioService audioService;
    /**
     * audioBindRequested is set before bindService so onStart does not bind a second time while a
     * connection is pending; audioConnected turns true only once the callback receives a live
     * service. onStop resets both after unbinding.
     */
    private boolean audioConnected, audioBindRequested;
    /**
     * The same pair of flags for the cache service, cleared together in onStop after unbinding so
     * the next onStart binds again.
     */
    private boolean cacheServiceConnected, cacheBindRequested;
    /**
     * Playlist shown on this screen. When it matches the one held by the audio service, the
     * service's instance replaces it, so later index and state reads see the service's copy.
     */
    private Playlist playlist;
    /**
     * STREAM until onStart replaces it with the default play mode from PodcastPreferences. The
     * play button and the context "play" entry pass it to playEpisode.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists,
     * and updateGotoItem and updateMenuItems skip null items.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * The views below are looked up lazily and then cached. onStop clears seekBar and statusView
     * so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgressBar;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    private AudioCacheService cacheService;
    /**
     * Main-thread handler used to restore the status text a few seconds after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the play and pause icons and text color for the time, status, track and date
     * labels. applyToolbarColor replaces it with either the given color or one derived from the
     * toolbar theme.
     */
    private int toolbarTextColor = 0xDfffffff;

    /**
     * Finds the seek bar once and caches it. Callers check the result for null and then use the
     * seekBar field directly.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Prefers the cache service's status for uri over fallback. With no cache service, or when the
     * cache reports NONE, fallback is returned. For example, a playing episode whose cache entry
     * is DOWNLOADED shows DOWNLOADED, while one with no entry shows PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String uri, CacheItem.CacheStatus fallback)
    {
        CacheItem.CacheStatus cacheStatus;
        if (cacheService != null) {
            cacheStatus = cacheService.getState(uri);
        } else {
            cacheStatus = CacheItem.CacheStatus.NONE;
        }
        if (cacheStatus != CacheItem.CacheStatus.NONE) {
            return cacheStatus;
        }
        return fallback;
    }

    /**
     * A textColor of -1 means derive the color from the toolbar theme attribute. If that attribute
     * resolves to 0, toolbarTextColor keeps its previous value. Either way, the color is then
     * applied to the two control icons and the five labels.
     */
    private void applyToolbarColor(int textColor)
    {
        if (textColor == -1) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int themeColor = ThemeUtils.getThemeColor(this, themeAttr);
                int color = ThemeUtils.toTextColor(themeColor);
                textColor = color;
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = textColor;
        }
        // Each view is looked up afresh and skipped when it is absent from the layout, so the
        // method is harmless before the control stub is inflated.
        ImageView controlView = findViewById(R.id.play);
        if (controlView != null) {
            controlView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        controlView = findViewById(R.id.pause);
        if (controlView != null) {
            controlView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
    }

    /**
     * Always starts the service with the given play intent, then binds only if not yet connected.
     * When the service is already connected, its connection callback will not run again, so the
     * seek bar is set up directly here. Otherwise onServiceConnected calls setupSeekBar once
     * binding completes.
     */
    private void startAudioService(Intent serviceIntent)
    {
        startService(serviceIntent);
        if (!audioConnected) {
            audioBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Adds an entry with this id and title only when the menu has no item with that id yet, so
     * each id appears at most once.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
    {
        MenuItem menuItem = menu.findItem(itemId);
        if (menuItem == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    /**
     * Runs when binding to the audio service completes. It reconciles this screen's playlist with
     * the service's, refreshes the menu and restarts the blink for a paused episode.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder's reference can yield null. In that case the callback returns early and
            // audioConnected stays false.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            audioConnected = true;
            setupSeekBar();
            Playlist serviceList = audioService.getPlaylist();
            // When this screen already has a playlist: an empty service list receives ours with
            // player type 2, and a matching list replaces ours with the service's instance. A
            // different list is replaced only when it is not preparing, playing or paused, so
            // playback started elsewhere keeps running.
            if (playlist != null) {
                // Synchronize
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // The playlists match, so use the service's instance
                        playlist = serviceList;
                    } else {
                        if (serviceList.state != AudioService.PlaybackState.Preparing && serviceList.state != AudioService.PlaybackState.Playing && serviceList.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The go-to-current-track entry depends on the service's playlist, which is known
                // only now.
                supportInvalidateOptionsMenu();
                // The shown track is paused in the service
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    // Blink starts only when the service is paused on the very item this screen
                    // shows, matching how the STATE_CHANGED receiver treats Paused.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else if (serviceList != null && serviceList.size() > 0 && audioService.getPlayerType() == 2) {
                // Make sure our activity is the same type as the one that created the playlist, and if so, show the current item
                String ourClassName = getClass().getName();
                // A screen with no playlist adopts the service's list only when that list was
                // built by this activity class, by exact class name or a name containing the
                // stored suffix, and then shows the service's current track. A list from another
                // activity leaves the screen empty.
                if (ourClassName.equals(serviceList.className) || ourClassName.contains(serviceList.classNameSuffix)) {
                    playlist = serviceList;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        // Clearing both fields makes every later use see no service until the next successful
        // connection.
        public void onServiceDisconnected(ComponentName name)
        {
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Runs when binding to the cache service completes. It loads the cache files, then refreshes
     * status, resume position and menus for the shown episode.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceConnected = true;
            if (cacheService != null) {
                // Selects the shared cache file and then merges this podcast's own cache file into
                // it. onStart repeats the same two calls when the service is already connected.
                cacheService.selectFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1587043532_d78a6628e4_cache.dat");
                // With no playlist yet, nothing is refreshed here; showTrack later reads the
                // now-loaded cache.
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        updateCacheStatus(currentItem.uri);
                        boolean isCurrentTrack;
                        // The stored resume position is restored only when the service is not on
                        // this index of the same playlist. Otherwise setupSeekBar shows the
                        // service's live position instead.
                        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            isCurrentTrack = audioService.currentIndex == trackIndex;
                        } else {
                            isCurrentTrack = false;
                        }
                        if (!isCurrentTrack) {
                            restoreProgress(currentItem.uri);
                        }
                    }
                    // Download, cancel and delete visibility depend on cache state, which becomes
                    // readable only after the load above.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceConnected = false;
            cacheService = null;
        }
    };

    /**
     * Handles progress, cancel and error broadcasts from the file downloader. Each branch acts
     * only when the broadcast's FROM_URI equals the shown episode's URI, so a missing or empty URI
     * is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    long downloaded = intent.getLongExtra("philosophy.quotes.dubapps.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("philosophy.quotes.dubapps.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows "x of y" and the progress bar uses the
                    // KB values, staying visible while position is below max. For example,
                    // TimeFormat.toKb results of 512 and 1024 keep the bar shown, while 1024 of
                    // 1024 hides it.
                    if (contentLength > 0) {
                        setStatusMessage(TimeFormat.formatProgress(context, downloaded, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int contentPosition = TimeFormat.toKb(downloaded);
                        int contentMax = TimeFormat.toKb(contentLength);
                        if (downloadProgressBar == null) {
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(contentMax);
                            downloadProgressBar.setProgress(contentPosition);
                            downloadProgressBar.setVisibility(contentPosition < contentMax ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // A total of 0 or less, which includes a missing extra, shows only the
                        // downloaded byte count and leaves the progress bar untouched.
                        setStatusMessage(TimeFormat.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // The cancel entry depends on the DOWNLOADING state, so the menu is refreshed
                    // on every progress event.
                    updateMenuItems();
                }
            } else if ("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
                    // A non-empty error message from the downloader is shown verbatim inside the
                    // error_message string; otherwise the generic ERROR status text is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Handles broadcasts from the audio cache service. LOADED is matched by file name, and every
     * other action by the shown episode's URI, taken from FROM_URI or, for STATUS_CHANGE, from
     * FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
                // Only the two cache files this screen loads, the shared one and this podcast's
                // one, trigger a menu refresh.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1587043532_d78a6628e4_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    updateMenuItems();
                }
            } else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) || "philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // When the audio service is on this episode, the downloaded state is stored
                    // together with the current playback position so the resume point survives
                    // the switch to the local file. Otherwise the offset stays at -1 and only the
                    // state is stored.
                    if (uri != null && cacheService != null && playlist != null) {
                        int offset = -1;
                        if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)) {
                            offset = audioService.getPosition();
                        }
                        if (offset != -1) {
                            cacheService.setItemState(uri, offset, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            cacheService.setState(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
                // DELETED shows a "deleted" status and a toast at once, then 4500 ms later
                // restores the real status. That is PLAYING or PAUSED from the audio service,
                // otherwise the cache's state for the shown URI.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The runnable reads the service fields when it runs, not when it
                                // is posted, so it reflects services connected or lost during the
                                // delay. With neither service bound only the menus refresh.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    setStatusText(cacheService.getState(getCurrentUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast_1587043532_d78a6628e4_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    // A cancelled download clears nothing else; the progress bar is left as the
                    // downloader receiver set it.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
                    String statusName = intent.getStringExtra("philosophy.quotes.dubapps.extra.STATUS");
                    if (statusName != null) {
                        // valueOf needs the extra to be exactly a CacheStatus constant name; any
                        // other string throws IllegalArgumentException.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts from the audio service: state changes, position ticks, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("philosophy.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("philosophy.quotes.dubapps.extra.STATE");
                int playerType = intent.getIntExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("philosophy.quotes.dubapps.extra.CURRENT_ITEM");
                boolean showControls = false;
                AudioItem trackItem = null;
                // The controls follow a state broadcast only when it is for player type 2, this
                // screen's playlist has trackIndex as its current index, and the broadcast item is
                // the same as that item. Otherwise progress resets, the play button shows and
                // blinking stops, so another episode's playback does not drive this screen.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex) {
                    trackItem = playlist.getCurrentItem();
                    if (currentItem.isSameAs(trackItem)) {
                        showControls = true;
                    }
                }
                if (showControls) {
                    // Enum valueOf requires STATE to name a PlaybackState constant; a missing
                    // extra throws NullPointerException.
                    AudioService.PlaybackState pState = AudioService.PlaybackState.valueOf(state);
                    // The pause button shows only for Playing; every other state shows the play
                    // button and a container click plays.
                    setControlsVisible(pState == AudioService.PlaybackState.Playing);
                    if (pState == AudioService.PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (pState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (pState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (pState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            trackItem = playlist.getItem(trackIndex);
                            if (trackItem != null && trackItem.isDownloadable()) {
                                if (cacheService == null || !cacheService.isDownloaded(trackItem.uri)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The state is parsed again so that only Playing refreshes the
                    // go-to-current-track entry.
                    AudioService.PlaybackState stateValue = AudioService.PlaybackState.valueOf(state);
                    if (stateValue == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    setControlsVisible(false);
                    stopBlink();
                }
            } else if ("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILE");
                // Each position tick for the shown episode updates the bar and time label and is
                // also written to the cache as the resume point. For example, a SEEK_POSITION of
                // 30000 sets progress 30000 and stores 30000 for that URI.
                if (isCurrentUri(uri)) {
                    int position = intent.getIntExtra("philosophy.quotes.dubapps.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(uri, position);
                    }
                }
            } else if ("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable shadows the field, so the comparison below uses the
                // qualified outer field. The track is redrawn only when the service has moved to a
                // different index of this screen's playlist.
                int trackIndex = intent.getIntExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", -1);
                // isPlaylistPlaying only checks that the service holds this playlist, so a track
                // change in an unrelated playlist leaves the screen as it is.
                if (trackIndex != Podcast_1587043532_d78a6628e4_Episode.this.trackIndex && isPlaylistPlaying()) {
                    showTrack(trackIndex);
                }
            } else if ("philosophy.quotes.dubapps.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Needs a valid trackIndex. When bound, the service first receives this playlist with player
     * type 2 and is made active. Local files and assets play directly. A remote, non-live,
     * downloadable item needs the cache service and then plays from the cache if downloaded,
     * streams in STREAM mode, or otherwise starts a download.
     */
    private void playEpisode(PlayMode playMode)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (!item.isLocalFile() && !item.isAsset()) {
                    if (!item.source.isLive() && item.isDownloadable()) {
                        if (cacheService != null) {
                            if (cacheService.isDownloaded(item.uri)) {
                                // Every play intent carries the track index, player type 2 and the
                                // seek bar's current progress as start position. The same position
                                // is saved to the cache so the resume point matches where playback
                                // begins.
                                Intent serviceIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                serviceIntent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.uri, seekPosition);
                                // Status reads STREAMING only if the service is already on this
                                // URI and streaming; otherwise it reads PLAYING, since the file is
                                // in the cache.
                                setStatusText(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                startAudioService(serviceIntent);
                                return;
                            }
                            // In STREAM mode an item that is not downloaded plays from its remote
                            // URI rather than being downloaded first.
                            if (playMode == PlayMode.STREAM) {
                                Intent serviceIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                serviceIntent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekPosition);
                                cacheService.setProgress(item.uri, seekPosition);
                                // PLAYING only if the service already plays this URI from local
                                // storage; otherwise STREAMING.
                                setStatusText(audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                                startAudioService(serviceIntent);
                                return;
                            }
                            // canDownload is false for QUEUED, DOWNLOADING, DOWNLOADED or PLAYING,
                            // and in that case nothing is started.
                            if (canDownload(item.uri)) {
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    // A download needs external storage; without it a toast is
                                    // shown and nothing starts.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setProgress(item.uri, getSeekPosition());
                                        // The position is stored before the download so playback
                                        // that follows can resume there. A false result from
                                        // downloadIfNeeded is reported with a toast.
                                        if (!cacheService.downloadIfNeeded(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            // Without a bound cache service a remote episode can neither play nor
                            // download, so only a toast is shown.
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets skip the cache checks. The cache is updated only when
                    // the cache service is bound, while playback starts regardless.
                    Intent serviceIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    serviceIntent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }
                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAudioService(serviceIntent);
                }
            }
        }
    }

    /**
     * Does nothing when there is no playlist or the index has no item. Otherwise it sets
     * trackIndex first, so getCurrentUri and the status lookups below refer to the new episode,
     * then fills the labels and syncs seek bar, menus and controls.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null) {
            final AudioItem mediaItem = playlist.getItem(trackIndex);
            if (mediaItem != null) {
                this.trackIndex = trackIndex;
                String title = mediaItem.title;
                String theDescription = mediaItem.description;
                String dateString = "";
                // A parseable date shows relative to now at minute resolution with abbreviated
                // month and relative units. An unparseable date shows its raw string, and an empty
                // or missing date hides the label.
                if (mediaItem.pubDate != null && mediaItem.pubDate.length() > 0) {
                    Date date = DateParser.parse(mediaItem.pubDate);
                    Date now = new Date();
                    if (date != null) {
                        CharSequence relTime = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE);
                        dateString = relTime.toString();
                    } else {
                        dateString = mediaItem.pubDate;
                    }
                }
                TextView textView = findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }
                String trackText = null;
                textView = findViewById(R.id.track_text);
                // The position text is 1-based: index 2 in a 10-item playlist shows "3 of 10".
                if (this.trackIndex != -1 && playlist != null) {
                    trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                }
                if (trackText != null) {
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                textView = findViewById(R.id.date_text);
                if (dateString != null && dateString.length() > 0) {
                    if (textView != null) {
                        textView.setText(dateString);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
                // A missing description shows the no_description string instead of an empty label.
                textView = findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(theDescription == null ? getString(R.string.no_description) : theDescription);
                }
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // The status text comes from the cache. The progress bar is hidden unless this
                // episode is downloading, so a bar left over from another episode does not
                // persist.
                updateCacheStatus(mediaItem.uri);
                if (getCacheStatus(mediaItem.uri) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // A duration of 0 or less leaves the total time label and the bar's maximum as
                // they were. A duration of 90 sets the maximum to 90000.
                if (mediaItem.duration > 0) {
                    setTotalTime(TimeFormat.formatDuration(mediaItem.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(mediaItem.duration * 1000);
                    }
                }
                // The cached resume position is restored after the maximum is set, so the bar
                // does not clamp it to the previous episode's length. syncWithService below then
                // overrides the display when the service is active.
                restoreProgress(mediaItem.uri);
                // The go-to entry and menus are refreshed for the new trackIndex before
                // syncWithService overlays the service's live state.
                updateGotoItem();
                updateMenuItems();
                syncWithService();
                getActivityTitleForAnalytics();
                // The event category includes the podcast name looked up by podcastId, and the
                // label is the episode title.
                Analytics.trackEvent("Podcast (" + ResourceLookup.getPodcastName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True whenever the bound service holds the same playlist, regardless of which track it is on
     * or whether audio is playing.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Counts only DOWNLOADING. isQueuedOrDownloading also includes QUEUED.
     */
    private boolean isDownloading(String uri)
    {
        if (cacheService == null) {
            return false;
        }
        return cacheService.getState(uri) == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Uses the playlist's own current index, so no service is needed.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * False without a cache service; otherwise true for QUEUED or DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String uri)
    {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getState(uri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True when the service holds the same playlist and its index equals trackIndex, whether audio
     * is playing, paused or stopped. Callers add isPlaying or isPaused checks where they matter.
     */
    private boolean isCurrentTrackPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * False without a cache service. Otherwise false only for QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, so NONE, CANCELLED and ERROR all allow a new download.
     */
    private boolean canDownload(String uri)
    {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus cacheStatus = cacheService.getState(uri);
        return !(cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING || cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING);
    }

    /**
     * A null or empty URI never matches, so broadcasts without a URI are ignored even when
     * getCurrentUri returns the empty fallback.
     */
    private boolean isCurrentUri(String uri)
    {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri)
    {
        if (cacheService != null) {
            return cacheService.getState(uri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Acts only when the service is on this episode. The cache state is marked PAUSED before the
     * PAUSE intent is sent; the controls then update from the service's STATE_CHANGED broadcast.
     */
    private void pausePlayback()
    {
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) {
            if (cacheService != null) {
                cacheService.setState(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
            }
            Intent serviceIntent = new Intent("philosophy.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekPosition()
    {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Shows free text; setStatusText shows a status's own text instead.
     */
    private void setStatusMessage(String message)
    {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    /**
     * STOPPED and READY clear the label; every other status shows its text.
     */
    private void setStatusText(CacheItem.CacheStatus status)
    {
        if (statusView == null) {
            statusView = findViewById(R.id.status_text);
        }
        if (statusView != null) {
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                statusView.setText("");
            } else {
                statusView.setText(status.getText(this));
            }
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex. The receivers
     * treat that as no match.
     */
    private String getCurrentUri()
    {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Without a cache service the label is left unchanged.
     */
    private void updateCacheStatus(String uri)
    {
        if (cacheService != null) {
            CacheItem.CacheStatus state = cacheService.getState(uri);
            setStatusText(state);
        }
    }

    private void hideDownloadProgress()
    {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A stored position of 0 or less leaves the bar and time label as they are.
     */
    private void restoreProgress(String uri)
    {
        if (cacheService != null) {
            int progress = cacheService.getProgress(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormat.formatTime(progress));
            }
        }
    }

    /**
     * Visible when the service holds this playlist and the playlist's current index differs from
     * the shown one. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoItem()
    {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistPlaying() && !isCurrentTrack();
            if (visible != shouldBeVisible) {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Computes download, cancel and delete visibility from the cache state and flips only items
     * whose visibility changed. If any did, one invalidation follows, which runs
     * onPrepareOptionsMenu.
     */
    private void updateMenuItems()
    {
        boolean needsRefresh = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            // Once downloaded, isDownloadable is false, which hides both download and cancel;
            // delete depends on isDownloaded alone.
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(uri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && canDownload(uri);
                if (visible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    needsRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = isDownloadable && isDownloading(uri);
                if (visible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    needsRefresh = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean shouldBeVisible = cacheService.isDownloaded(getCurrentUri());
                if (visible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    needsRefresh = true;
                }
            }
        } else {
            // Without the cache service or a playlist, all three entries are hidden.
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needsRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needsRefresh = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                if (visible) {
                    deleteItem.setVisible(false);
                    needsRefresh = true;
                }
            }
        }
        if (needsRefresh) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Reads the service's current state instead of waiting for a broadcast, and does nothing when
     * unbound. The pause button shows only while the service plays; the status follows the same
     * per-state mapping as the STATE_CHANGED receiver.
     */
    private void syncWithService()
    {
        if (audioService != null) {
            setControlsVisible(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                setupSeekBar();
                stopBlink();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        if (cacheService == null || !cacheService.isDownloaded(item.uri)) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
    }

    /**
     * The time label is reset even when the seek bar is missing.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again. When bound, it takes maximum, position and total time
     * from the service if the service holds this track; otherwise it uses the cached resume
     * position. It then installs the drag listener and sets the button visibility. Unbound, it
     * changes nothing.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
            if (audioService != null) {
                if (audioService.hasTrack() && isCurrentTrack) {
                    // Here the maximum is the service's duration as reported, whereas showTrack
                    // uses the item's duration times 1000.
                    seekBar.setMax(audioService.getDuration());
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.formatTime(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTime(TimeFormat.formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Start the progress handler
                    if (audioService.isPlaying()) {
                        // Polling starts only while playing; progressUpdater re-posts itself once
                        // per second until playback stops.
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }
                    if (cacheService != null && item != null) {
                        // A cached position, such as 45000, is shown on the bar and label; 0 or
                        // less resets both.
                        int cachePosition = cacheService.getProgress(item.uri);
                        if (cachePosition > 0) {
                            seekBar.setProgress(cachePosition);
                            setCurrentTime(TimeFormat.formatTime(cachePosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        // Without a cache service or an item only the bar resets; the time label
                        // is left as it was.
                        seekBar.setProgress(0);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. The service seeks only when it is on this track,
                        // but the label and cached position always update, so the next playEpisode
                        // starts from the dragged point via getSeekPosition.
                        if (fromUser && audioService != null) {
                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.formatTime(progress));
                            if (cacheService != null) {
                                cacheService.setProgress(getCurrentUri(), progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // The pause button shows only when the service plays this very track.
                setControlsVisible(audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    /**
     * Each tick toggles the current-time view between visible and invisible. startBlink starts the
     * timer while paused; stopBlink stops it and forces the view visible.
     */
    private boolean timeBlinkVisible;
    /**
     * The runnable does nothing until setCurrentTime has cached currentTimeView.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Called for the Paused state from the receiver, syncWithService and the audio connection
     * callback.
     */
    private void startBlink()
    {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Does nothing until currentTimeView is cached; otherwise it stops the timer and leaves the
     * time label visible whatever phase the blink was in.
     */
    private void stopBlink()
    {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true means playing: the pause button shows, play hides and a container click pauses. false
     * shows play and makes a container click play.
     */
    private void setControlsVisible(boolean isVisible)
    {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isVisible ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(!isVisible ? View.VISIBLE : View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays the shown episode in the current playMode, then passes a Play event to Analytics.
     */
    final class PlayClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587043532_d78a6628e4");
        }
    }

    final class PauseClickListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            pausePlayback();
        }
    }

    /**
     * Created once and reused so setControlsVisible can swap the container's click listener
     * without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs about once per second while playing and copies the service's position into the bar when
     * the service is on this episode. It re-posts only while playing, so a pause gets one final
     * update and stops the loop; setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                    if (isCurrentTrack) {
                        int position = audioService.getPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Creates the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The control views exist only after the stub is inflated, so it is inflated before the
        // play, pause and container lookups below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1587043532_d78a6628e4_activity_title);
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.episode_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            controlStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // The play button, the pause button and their container are all registered, so a long
            // press on any of them opens onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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
        if (podcastId == -1) {
            podcastId = ResourceLookup.getResourceId(this, "philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4");
        }
        // A bundle from onSaveInstanceState always carries "Track", which is -1 when nothing was
        // shown. The value is kept in trackIndex, and onStart shows that track once a playlist is
        // loaded.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1587043532_d78a6628e4_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The theme-derived text color is applied until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Called when the options menu is being created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The four items are cached so updateGotoItem, updateMenuItems and onPrepareOptionsMenu
        // can change their visibility later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
        } else {
            // With sharing off, the entry is removed from the menu rather than hidden.
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1587043532_d78a6628e4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    /**
     * A color of -1 leaves the controls and header backgrounds unchanged. The text color is always
     * passed on, and -1 there again selects the theme-derived color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * Called when a context menu is being created
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Builds the long-press menu from cache and playback state using ids 11 to 19, which
        // onContextItemSelected handles. Without a cache service or playlist only the header is
        // set.
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // This branch covers a downloadable episode not yet in the cache. It may offer
            // download entries, cancel while queued or downloading, stream, and pause or stop when
            // the service is on this track.
            if (item != null && item.isDownloadable() && !cacheService.isDownloaded(getCurrentUri())) {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status = null;
                String uri = getCurrentUri();
                boolean allowStream;
                allowStream = false;
                if (cacheService != null) {
                    status = cacheService.getState(uri);
                    // Streaming is offered only when the cache state is none of STREAMING,
                    // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED, for example NONE or CANCELLED.
                    allowStream = status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
                }
                if (allowStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no service bound, isCurrentTrackPlaying is false, so the condition is true
                // before audioService is read and play is always offered.
                if (audioService == null) {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }
            // Rewind is offered whenever the bar is past 0, and delete whenever the episode is in
            // the cache, in either branch above.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isDownloaded(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Item ids are the ones added in onCreateContextMenu
        switch (menuItem.getItemId()) {
            // Download without autoplay. The bound service is called directly; otherwise a
            // DOWNLOAD intent carrying the URI and autoplay false starts the cache service.
            case 12: {
                if (cacheService != null) {
                    cacheService.downloadIfNeeded(getCurrentUri(), false);
                } else {
                    Intent serviceIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            }
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    Intent serviceIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;
            }
            // Download and play: a new request code and a pending intent for this playlist, track
            // and title are handed to the cache service. With an item present it breaks to the
            // Play event below; otherwise it returns without one.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent piAutoplay = Podcast_1587043532_d78a6628e4.createDownloadIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, piAutoplay);
                        } else {
                            Intent serviceIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT", piAutoplay);
                            startService(serviceIntent);
                        }
                        break;
                    }
                }
                return true;
            }
            // Pause applies only while the service is on this track.
            case 16: {
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            }
            // Play, here and in the stream case below, breaks out to the Play event after the
            // switch; the other cases return directly.
            case 15: {
                playEpisode(playMode);
                break;
            }
            case 14: {
                playEpisode(PlayMode.STREAM);
                break;
            }
            // Only when the service holds this playlist: the service seeks to 0 and the cached
            // position of the playlist's current item is cleared. The bar and label reset only
            // when that is the shown track.
            case 18: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                cacheService.setProgress(item.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Stop is sent only when the service holds this playlist.
            case 17: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("philosophy.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587043532_d78a6628e4");
        return true;
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    /**
     * Loads the playlist and shows the track, reads the play mode, binds the audio service, starts
     * and binds the cache service, registers the receivers and sets up the seek bar, in that
     * order.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // The playlist is fetched only when unset, so an instance adopted from the service earlier
        // is kept.
        if (playlist == null) {
            playlist = Podcast_1587043532_d78a6628e4_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int trackIndex;
            // A restored or previously shown trackIndex wins over the intent's TRACK_INDEX extra.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, with BIND_AUTO_CREATE; startAudioService starts it
        // when playback begins.
        if (!audioConnected && !audioBindRequested) {
            audioBindRequested = true;
            Intent serviceIntent = new Intent("philosophy.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent serviceIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it is not tied to this binding
            // alone.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceConnected && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1587043532_d78a6628e4_cache.dat");
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("philosophy.quotes.dubapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("philosophy.quotes.dubapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        // Does nothing until the audio service is bound; onServiceConnected calls it again.
        setupSeekBar();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Replaces the stored intent so later getIntent reads see it. The manager's playlist is
        // adopted only when non-null, and a track is shown only when the intent carries an index.
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast_1587043532_d78a6628e4_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same container as onCreate.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Cache state is saved before unbinding, since cacheService is nulled below.
        AudioCacheService.saveCache(this, cacheService);
        // Unbinding and the flag resets happen only for a connected service, and the reset flags
        // let the next onStart bind again.
        if (audioConnected) {
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceConnected) {
            unbindService(cacheConnection);
            cacheServiceConnected = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // stopBlink ends a paused episode's blinking; onServiceConnected starts it again when the
        // episode is still paused on return.
        stopBlink();
        // These cached views are cleared so the next start looks them up again.
        statusView = null;
        seekBar = null;
    }

    /**
     * Saves state before being killed.
     * @param savedInstanceState is the state bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // -1 is saved when no track is shown, and onCreate restores it as is.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Restores state after being killed.
     * @param savedInstanceState is the state bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to entry shows only when the service holds the same playlist and the playlist's
        // current index is a real track other than the shown one, for example current 4 with 2
        // shown.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistMatches && currentIndex != -1 && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download entries also require downloadsEnabled. Unlike updateMenuItems, cancel here
        // covers QUEUED as well as DOWNLOADING.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isDownloaded(uri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isDownloaded(getCurrentUri()));
            }
        } else {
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
    public String[] getParentClassNamesArray()
    {
        // Returns the class names read from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Called when an item in the options menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Preferences and share build an intent and break to startActivity at the end; every other
        // case returns on its own.
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            }
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    Intent serviceIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;
            }
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.downloadIfNeeded(getCurrentUri(), false);
                } else {
                    Intent serviceIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            }
            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                cacheService.setProgress(item.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // Jumps to the playlist's current index. A toast reports when there is no current
            // track or no playlist.
            case R.id.goto_current_track: {
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            // Builds "title (artist, album, date) url" from the shown item and leaves out missing
            // parts. A date is added only if it parses. For example, album "B" with no artist and
            // no date gives "Ep (B) url".
            case R.id.share: {
                String url = "";
                String showTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        url = item.uri;
                        String title = item.title;
                        String artistName = item.artist;
                        String albumName = item.album;
                        String theDate = item.pubDate;
                        boolean hasArtist = artistName != null && artistName.length() > 0;
                        boolean hasAlbum = albumName != null && albumName.length() > 0;
                        boolean hasDate = theDate != null && theDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artistName;
                                if (hasAlbum) {
                                    title += ", " + albumName;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(theDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += albumName;
                                if (hasDate) {
                                    Date date = DateParser.parse(theDate);
                                    if (date != null) {
                                        title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(theDate);
                                if (date != null) {
                                    title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        title += " ";
                        title += url;
                        url = title;
                    }
                    // With a playlist, the shared text is the built string, or empty when no item
                    // is at trackIndex; without a playlist the activity title is shared.
                    showTitle = url;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped by the listening_to string and sent as a plain-text share
                // intent.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, showTitle));
                break;
            }
            // As in the context menu, stop is sent only when the service holds this playlist.
            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    Intent stopIntent = new Intent("philosophy.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        startActivity(intent);
        return true;
    }
}
