package philosophy.quotes.dubapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist that the screens hand it, with android.media.MediaPlayer, in
 * the order the playlist's repeat and shuffle modes give. The screens bind to it through a
 * ServiceBinder and command it with the actions below; it reports by local broadcast.
 *
 * PLAY takes the extras TRACK_INDEX (else the playlist's current track) and SEEK_TO (ms). With
 * PLAYLIST_ID naming a list it does not hold and PLAYLIST_LOAD_INTENT, it first sends that intent
 * to the list's PlaylistManager and plays once the list is loaded. A download asked to play when
 * done, with no intent of its own to play it, plays once it is in the cache when its track is in
 * the list a screen handed over to start.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String ACTION = "philosophy.quotes.dubapps.audio.action.";
    private static final String EXTRA = "philosophy.quotes.dubapps.extra.";
    private static final String BROADCAST = "philosophy.quotes.dubapps.broadcast.";
    /**
     * The download cache that all screens select.
     */
    static final String CACHE_FILENAME = "audio_cache.dat";

    public enum PlaybackState {
        Playing,
        Preparing,
        Paused,
        Stopped
    }

    /**
     * The running instance, which the playlist managers' calls reach.
     */
    private static volatile AudioService running;

    /**
     * 2 for the podcast screens, 0 for the audio player; echoed in STATE_CHANGED.
     */
    public int playerType;
    /**
     * The index of the track the service holds, -1 for none.
     */
    public int currentIndex = -1;
    private Playlist playlist;
    private boolean active;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private boolean fromCache;
    private int startPosition;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem = AudioItem.empty();
    private Intent pendingPlay;
    private int lastStartId;
    private Handler handler;
    private LocalBroadcastManager broadcaster;
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            int index = playlist != null ? playlist.indexOf(uri) : -1;
            if (active && index != -1 && intent.getBooleanExtra(EXTRA + "AUTOPLAY", false) && !intent.hasExtra(EXTRA + "AUTOPLAY_INTENT")) {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
                startService(new Intent(getPlayAction(), null, AudioService.this, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index)
                        .putExtra(EXTRA + "SEEK_TO", cache != null ? cache.getProgress(uri) : 0));
            }
        }
    };

    /**
     * A manager has loaded a list: a PLAY that waits for it now plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.pendingPlay != null && loaded.id != null && loaded.id.equals(service.pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                        Intent play = service.pendingPlay;
                        service.pendingPlay = null;
                        service.playlist = loaded;
                        service.play(play);
                    }
                }
            });
        }
    }

    /**
     * A manager has expanded the list given; the screens hand the new list over themselves.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        this.handler = new Handler();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter downloaded = new IntentFilter("philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcaster.registerReceiver(this.downloadReceiver, downloaded);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            if (this.state == PlaybackState.Playing) {
                this.player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (this.playlist != null && this.playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(this.playlist.getCurrentIndex(), 0);
            }
        } else if (getPreviousAction().equals(action)) {
            if (this.playlist != null && this.playlist.size() > 0) {
                this.playlist.previous();
                play(this.playlist.getCurrentIndex(), 0);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.broadcaster.unregisterReceiver(this.downloadReceiver);
        release();
        running = null;
        super.onDestroy();
    }

    private void play(Intent intent) {
        this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlay = intent;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                this.pendingPlay = null;
            }
            return;
        }
        if (this.playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", this.playlist.getCurrentIndex());
        // Without a track to play, the list plays from the start of its playing order.
        if (!this.playlist.isValidIndex(index) && this.playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            index = this.playlist.getCurrentIndex();
        }
        int position = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
        if (this.state == PlaybackState.Paused && this.currentItem.isSameAs(this.playlist.getItem(index))) {
            if (intent.hasExtra(EXTRA + "SEEK_TO")) {
                seekTo(position);
            }
            this.player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index, position);
        }
    }

    /**
     * Prepares the track at index of the playlist, to start at position ms: a bundled file from
     * the assets, a downloaded one from the cache, anything else from its address.
     */
    private void play(int index, int position) {
        AudioItem item = this.playlist.getItem(index);
        if (item == null) {
            return;
        }
        release();
        this.playlist.setCurrentIndex(index);
        this.currentIndex = index;
        this.currentItem = item;
        this.startPosition = position;
        this.streaming = false;
        this.fromCache = false;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
                this.player.setDataSource(cache.getFilePath(item.uri));
                this.fromCache = true;
            } else {
                this.player.setDataSource(item.uri);
                this.streaming = item.isDownloadable();
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        this.broadcaster.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        this.broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        setState(PlaybackState.Preparing);
        this.player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.prepared = true;
        if (this.startPosition > 0) {
            mediaPlayer.seekTo(this.startPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The next track in playing order follows; after the last one playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (this.playlist != null && this.playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play(this.playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        String title = this.currentItem.title;
        stop();
        this.broadcaster.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, title)));
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        this.broadcaster.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        stopSelf(this.lastStartId);
    }

    private void release() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.state = state;
        }
        // A track the download cache knows shows there as playing, streaming, paused or stopped,
        // which is what the screens read for its status.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cache != null && state != PlaybackState.Preparing && cache.contains(this.currentItem.uri)) {
            cache.setStatus(this.currentItem.uri, state == PlaybackState.Paused ? CacheItem.CacheStatus.PAUSED : state == PlaybackState.Stopped
                    ? CacheItem.CacheStatus.STOPPED : isLocalPlayback() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
        }
        this.broadcaster.sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", this.playerType).putExtra(EXTRA + "CURRENT_ITEM", this.currentItem));
    }

    private static Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether the screen that handed over the playlist left it to the service to start.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The track the service holds, or the empty placeholder.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /**
     * True while a track is loaded, so that its title, duration and position mean something.
     */
    public boolean hasTrack() {
        return this.player != null;
    }

    /**
     * The title of the loaded track, or the no_track text.
     */
    public String getTrackTitle() {
        return hasTrack() ? this.currentItem.title : getString(R.string.no_track);
    }

    public int getPlayerType() {
        return this.playerType;
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return this.state == PlaybackState.Preparing;
    }

    /**
     * True when the loaded track plays from its network address.
     */
    public boolean isStreaming() {
        return hasTrack() && this.streaming;
    }

    /**
     * True when the loaded track plays from its downloaded file.
     */
    public boolean isLocalPlayback() {
        return hasTrack() && this.fromCache;
    }

    /**
     * The position in ms, -1 when no track is prepared.
     */
    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /**
     * The length in ms, -1 when no track is prepared.
     */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    /**
     * Moves the prepared track to millis and reports it with POSITION_CHANGED; a track still
     * preparing starts there.
     */
    public void seekTo(int millis) {
        if (!this.prepared) {
            this.startPosition = millis;
            return;
        }
        this.player.seekTo(millis);
        this.broadcaster.sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis).putExtra(EXTRA + "FILE", this.currentItem.uri));
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
