/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline copy
 * through two bound services: an audio player and an audio cache. onStart picks the playlist and
 * track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so each service call in between is
 * guarded by a null check. Broadcasts about player state, position, downloads and cache changes
 * are matched to this page's track by URI or playlist index, then routed into the status text, the
 * seek bar and the menus. User actions go out either as direct service calls or as intents sent to
 * the services.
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

/**
 * Receivers, service connections and listeners are inner classes that read and write this
 * activity's fields directly. Local broadcasts and service connection callbacks are delivered on
 * the main thread, so they interleave with the lifecycle callbacks rather than running alongside
 * them.
 */
public class Podcast_1587046070_29688cee84_Episode extends AndromoActivity {
    /**
     * Static, so every instance of this page shares it. The options-menu download, cancel and
     * delete items, and the context-menu download entries, appear only while it is true.
     */
    private static boolean downloadsEnabled;

	/**
	 * Set by audioConnection once the binder yields a service, and cleared on disconnect or in
	 * onStop. Broadcasts and clicks can arrive before the connection or after unbinding, which is
	 * why each use checks it for null.
	 */
	private AudioService audioService;
    /**
     * Becomes true only after onServiceConnected gets a non-null service. A bound service makes
     * startAudioService refresh the seek bar instead of binding again.
     */
    private boolean serviceBound;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    /**
     * The two pending flags stop onStart from issuing a second bindService while one is
     * outstanding. onStop resets them together with the bound flags.
     */
    private boolean audioBindPending;
    private boolean audioCacheBindPending;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Stays -1 until onCreate looks up the resource id. Its only use is fetching the podcast name
	 * for the analytics event in showTrack.
	 */
	int podcastId = -1;
	/**
	 * May be replaced by the service's own Playlist object in onServiceConnected. Index and state
	 * reads then see the service's live copy rather than the manager's.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen, with -1 meaning none. Only showTrack assigns it, and only
	 * when the playlist holds an item at that index; it is saved under "Track" for recreation.
	 */
	private int trackIndex = -1;

	private boolean shareEnabled = false;
	/**
	 * Menu items captured in onCreateOptionsMenu. They are null until the menu is first built, so
	 * every updater checks for that before toggling visibility.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
    private ProgressBar downloadProgress;
	/**
	 * Overwritten in onStart with the stored preference. In play() it decides whether a remote
	 * episode without a downloaded copy is streamed or downloaded first.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private SeekBar seekBar;
	private TextView statusText;
	/**
	 * Flipped on every blink tick, so the current-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean timeBlinkVisible;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.ActivityHelper navigationChecker = new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * Tint used for icons and labels until applyToolbarColor replaces it with the toolbar's text
	 * color or a theme-derived one.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Created on the thread that constructs the activity, so the delayed status restore after a
	 * deletion also runs on that thread.
	 */
	private final Handler handler = new Handler();
	
    /**
     * Ticks only between startBlink and stopBlink. A tick does nothing until currentTimeText has
     * been looked up, so an early start cannot touch a missing view.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
	        if (currentTimeText != null) {
	            currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
	            timeBlinkVisible = !timeBlinkVisible;
	        }
        }
    });

    /**
     * The two listeners are kept as fields so updateControls can swap them on the controls
     * container without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // Plays in the mode read from preferences in onStart, then records one analytics event
            // per tap.
            play(playMode);
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587046070_29688cee84");
        }
    }
    
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            // pausePlayback ignores the tap unless the service is on this page's playlist and
            // track.
            pausePlayback();
        }
    }

    /**
     * A background of 0xffffffff leaves the controls and header panels as they are. Any other
     * color paints both panels with it.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int actionTextColor) {
    	if (backgroundColor != 0xffffffff) {
            toolbarColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
            linearlayout = (LinearLayout)findViewById(R.id.episode_header);
            if (linearlayout != null) {
	            linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        // Runs for every swatch, so icon tint and label colors are refreshed even when the
        // backgrounds were left alone.
        applyToolbarColor(actionTextColor);
    }

    private void applyToolbarColor(int actionTextColor) {
	    // 0xffffffff asks for a fallback: the toolbar theme's color is converted into a text
	    // color. If the theme attribute resolves to 0, accentColor keeps its previous value and
	    // that value is applied below.
	    if (actionTextColor == 0xffffffff) {
	        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	        if (themeAttr != 0) {
	            actionTextColor = ThemeUtils.toTextColor(ThemeUtils.getThemeColor(this, themeAttr));
	            accentColor = actionTextColor;
	        }
	    } else {
	        accentColor = actionTextColor;
	    }
	    // SRC_IN keeps only the icon's shape and fills it with the accent color.
	    ImageView imageview = (ImageView)findViewById(R.id.play);
	    if (imageview != null) {
	    	imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    imageview = (ImageView)findViewById(R.id.pause);
	    if (imageview != null) {
	    	imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    // The current time, status, total time, track and date labels all take the same accent, so
	    // the whole control panel stays in one color.
	    TextView textview = (TextView)findViewById(R.id.time_current);
	    if (textview != null) {
	    	textview.setTextColor(accentColor);
	    }
	    textview = (TextView)findViewById(R.id.status_text);
	    if (textview != null) {
	    	textview.setTextColor(accentColor);
	    }
	    textview = (TextView)findViewById(R.id.time_total);
	    if (textview != null) {
	    	textview.setTextColor(accentColor);
	    }
	    textview = (TextView)findViewById(R.id.track_text);
	    if (textview != null) {
	    	textview.setTextColor(accentColor);
	    }
	    textview = (TextView)findViewById(R.id.date_text);
	    if (textview != null) {
	    	textview.setTextColor(accentColor);
	    }
	}

	// Runs periodically to update the seek bar and current time display
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // The loop ends by itself once the player stops or pauses, or once onStop clears
            // seekBar and audioService. It reposts only while the service is still bound, the bar
            // exists and playback is running.
            if ((seekBar != null) && (audioService != null) && ((audioService.isPlaying() || audioService.isPaused()))) {
                // Only update UI for current track
                boolean isPlaylistSame = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                // When another page or playlist owns the player, the bar is left untouched. The
                // loop still reposts while that other playback runs.
                boolean isSameTrack = isPlaylistSame && (audioService.currentIndex == trackIndex);
                if (isSameTrack) {
                    // A position of 0 or less is shown as an empty bar and "0:00".
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormat.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
                // Each run posts the next one a second later. Pausing therefore freezes the bar at
                // its last value until updateSeekBar restarts the loop.
                if (audioService.isPlaying()) {
                    // Repeat every second
	                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };
    
    /**
     * True for any cache state outside the four busy or complete ones, including NONE. While the
     * cache service is unbound it answers false, so no download is offered without the cache.
     */
    private boolean canDownload(String uri) {
    	if (audioCacheService == null) return false;
    	CacheStatus cacheStatus = audioCacheService.getState(uri);
    	return cacheStatus != CacheStatus.QUEUED &&
    			cacheStatus != CacheStatus.DOWNLOADING &&
    			cacheStatus != CacheStatus.DOWNLOADED &&
    			cacheStatus != CacheStatus.PLAYING;
    }
    
    /**
     * Drives the cancel entries in onPrepareOptionsMenu and the context menu. Unlike
     * isDownloading, it also accepts a download that is only queued.
     */
    private boolean isQueuedOrDownloading(String uri) {
    	if (audioCacheService == null) return false;
    	CacheStatus cacheStatus = audioCacheService.getState(uri);
    	return cacheStatus == CacheStatus.QUEUED ||
    			cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * Matches only an active transfer; updateMenuItems uses it for the cancel item.
     */
    private boolean isDownloading(String uri) {
    	if (audioCacheService == null) return false;
    	CacheStatus cacheStatus = audioCacheService.getState(uri);
    	return cacheStatus == CacheStatus.DOWNLOADING;
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist accepts. The track index is
     * not compared, so any episode of this playlist counts.
     */
    private boolean isPlaylistActive() {
        return audioService != null && 
        		(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Compares against the playlist object's own current index. That index follows the player only
     * after onServiceConnected has adopted the service's playlist instance.
     */
    private boolean isCurrentTrack() {
    	return playlist != null && 
    			(playlist.getCurrentIndex() == trackIndex);
    }

	/**
	 * Stricter than isPlaylistActive: the service must also be positioned on the shown track.
	 */
	private boolean isPlayingCurrent() {
    	return audioService != null && playlist != null && 
    			playlist.isSamePlaylist(audioService.getPlaylist()) && 
    			audioService.currentIndex == trackIndex;
    }
	
	/**
	 * Looks the bar up lazily. onStop clears the field, so the first call after a restart finds
	 * the view again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * NONE doubles as the answer while the cache service is unbound.
	 */
	private CacheStatus getCacheState(String uri) {
		if (audioCacheService != null) {
	    	return audioCacheService.getState(uri);
    	} else {
    		return CacheStatus.NONE;
    	}
	}

	private void hideDownloadProgress() {
        if (downloadProgress == null) {
		    downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
	}

	/**
	 * An empty name is rejected first. The "" that getCurrentUri returns when no track is shown
	 * therefore never counts as a match.
	 */
	private boolean isCurrentFile(String fileName) {
		return (fileName != null && fileName.length() > 0 &&
				fileName.equals(getCurrentUri()));
	}

    /**
     * Marks the cache entry PAUSED before sending PAUSE. The controls change later, when the
     * player's own STATE_CHANGED broadcast arrives.
     */
    private void pausePlayback() {
        if (audioService != null) {
            boolean isPlaylistSame = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isSameTrack = isPlaylistSame && (audioService.currentIndex == trackIndex);
            if (isSameTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setState(getCurrentUri(), CacheStatus.PAUSED);
                }
                // Sent through startService with the explicit AudioService class rather than as a
                // call on the bound object.
                Intent audioIntent = new Intent("philosophy.quotes.dubapps.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(audioIntent);
            }
        }
    }

    /**
     * Picks one of three routes for the shown track. A downloaded, local or asset copy plays at
     * once; a remote one streams in STREAM mode; otherwise a download is queued. A live or
     * non-downloadable remote item starts nothing, and an unbound cache only shows an error toast.
     */
    private void play(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // Hands this page's playlist to the service and tags it with player type 2. The
                // state receiver and onServiceConnected check for that same value.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.source.isLive() && audioItem.isDownloadable()) {
                        if (audioCacheService != null) {
                            // Checked before the play mode, so a downloaded episode is never
                            // streamed, even in STREAM mode.
                            if (audioCacheService.isDownloaded(audioItem.uri)) {
                                // Play the downloaded copy
                                Intent audioIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
                                // The bar position becomes the start point. For example, a bar at
                                // 60000 sends SEEK_TO 60000 and stores 60000 as the cached
                                // progress.
                                int seekPosition = getSeekPosition();
                                audioIntent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // Shows STREAMING only when the service is already streaming this
                                // same file; otherwise it shows PLAYING.
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                                        ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                                startAudioService(audioIntent);
                                return;
                            }
                            if (playMode == PlayMode.STREAM) {
                                Intent audioIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                audioIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                audioIntent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekPosition);
                                audioCacheService.setProgress(audioItem.uri, seekPosition);
                                // Mirrors the branch above: PLAYING only when the service already
                                // plays this file from a local source, otherwise STREAMING.
                                showStatus(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback()
                                        ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                startAudioService(audioIntent);
                                return;
                            }
                            // Reached only in a non-stream mode with no downloaded copy. If the
                            // item is already queued, downloading, downloaded or playing,
                            // canDownload is false and the tap does nothing.
                            if (canDownload(audioItem.uri)) {
                                // Download first, playback starts when the download is done
                                String uri = audioItem.uri;
                                if (uri != null && uri.length() > 0) {
                                    // The bar position is stored before the download is requested.
                                    // Without external storage, a toast is shown and no download
                                    // starts.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                                        if (!audioCacheService.downloadIfNeeded(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                        return;
                                    }
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Local files and assets bypass the cache checks and play directly with player
                    // type 2. The cache progress is recorded only if the cache service happens to
                    // be bound.
                    Intent audioIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    audioIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    audioIntent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", seekPosition);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    showStatus(CacheStatus.PLAYING);
                    startAudioService(audioIntent);
                }
            }
        }
    }

    /**
     * Returns 0 when the bar view is missing, so playback is then requested at position 0.
     */
    private int getSeekPosition() {
    	if (getSeekBar() != null) {
    		return seekBar.getProgress();
    	} else {
    		return 0;
    	}
    }

	/**
	 * STOPPED and READY clear the label. Every other state shows the text its CacheStatus supplies
	 * for this context.
	 */
	private void showStatus(CacheStatus cacheStatus) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (cacheStatus == CacheStatus.STOPPED || 
					cacheStatus == CacheStatus.READY) {
				statusText.setText("");
			} else {
				statusText.setText(cacheStatus.getText(this));
			}
		}
	}
    
    /**
     * Used for messages that are not a cache state, such as download progress, buffering and error
     * text.
     */
    private void showStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Both time setters look up their view lazily and skip silently when the layout has none.
	 */
	private void showTotalTime(String length) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(length);
		} 
	}

	private void showCurrentTime(String length) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(length);
		} 
	}

	// Connect to background service
	private ServiceConnection audioConnection;
	
	{
		// Links the page to the player. It reconciles the two playlists, refreshes the seek bar
		// and menu, and resumes the blink for a paused track.
		audioConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// If the binder's reference yields null, the method returns before serviceBound is
				// set, leaving the page in its unbound state.
				audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
				if (audioService == null) return;
	
				serviceBound = true;
				// Runs before the playlists are reconciled, so it compares the service against the
				// page's own playlist.
				updateSeekBar();
				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean usePlaylist = true;
					// A missing or empty service playlist is always replaced by the page's. A
					// matching one is adopted so both sides share one object. A different one that
					// is preparing, playing or paused keeps running, and the page's playlist is
					// not pushed.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						// Use current playlist if same as new one
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							usePlaylist = false;
						} else if (servicePlaylist.state == PlaybackState.Preparing || 
								servicePlaylist.state == PlaybackState.Playing ||
								servicePlaylist.state == PlaybackState.Paused) {
							usePlaylist = false;
						}
					}
					if (usePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					// Rebuilds the options menu now that the service is known, since goto-track
					// visibility depends on it.
					supportInvalidateOptionsMenu();
					// Restarts the time blink when returning to a paused episode, because onStop
					// stopped it.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
				        if (audioService.getPlaybackState() == PlaybackState.Paused) {
				        	AudioItem audioItem = playlist.getCurrentItem();
				        	if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
					            startBlink();
				        	}
				        }
					}
				} else {
					// Without a playlist of its own, the page takes the service's playlist only if
					// it holds player type 2 and its className equals this class or contains
					// classNameSuffix. The page then shows the service's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0 &&
							audioService.getPlayerType() == 2) {
				    	String ourClassName = getClass().getName();
				        // If service has the current playlist, use it
						if (ourClassName.equals(servicePlaylist.className) || 
								ourClassName.contains(servicePlaylist.classNameSuffix)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
	
	        @Override
	        public final void onServiceDisconnected(ComponentName componentName) {
	            // Clears the reference so later guards treat the player as gone.
	            serviceBound = false;
	            audioService = null;
	        }
	    };
    }

	private ServiceConnection audioCacheConnection;
	
	{
		audioCacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className, IBinder service) {
				// audioCacheBound is set even when the reference is null. onStart will then
				// neither bind again nor reload the files until onStop resets the flag.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			    audioCacheBound = true;
				if (audioCacheService != null) {
					// Selects "audio_cache.dat", then calls loadAndMerge with this podcast's own
					// file. onStart repeats the same pair when already bound, and the LOADED
					// receiver reacts to either file name.
					audioCacheService.selectFile("audio_cache.dat");
					audioCacheService.loadAndMerge("Podcast_1587046070_29688cee84_cache.dat");
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							updateCacheStatus(audioItem.uri);
							boolean isCurrent = 
									(audioService != null && 
									playlist.isSamePlaylist(audioService.getPlaylist()) && 
									(audioService.currentIndex == trackIndex));
							// When the player is on this very track, progressUpdater and
							// updateSeekBar own the bar, so the stored position is not applied
							// over the live one.
							if (!isCurrent) {
								// Do not change item being played
								restoreSeekProgress(audioItem.uri);
							}
						}
						// Runs only with a playlist, so the download items reflect the cache as
						// soon as it connects.
						updateMenuItems();
					}
				}
			}
	
	        @Override
	        public final void onServiceDisconnected(ComponentName componentName) {
	            audioCacheBound = false;
				audioCacheService = null;
			}
		};
	}
	
	/**
	 * Starting the service before binding keeps it running after onStop unbinds. When already
	 * bound, only the seek bar needs refreshing, and that also restarts the progress loop.
	 */
	private void startAudioService(Intent audioIntent) {
    	startService(audioIntent);
		if (!serviceBound) {
            audioBindPending = true;
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
            updateSeekBar();
		}
	}
    
	/**
	 * Each branch acts only when FROM_URI is non-empty and equals the shown track's URI, so
	 * downloads of other episodes leave this page alone.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (uri.equals(getCurrentUri()))) {
					// Update progress display
					long progressBytes = intent.getLongExtra("philosophy.quotes.dubapps.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("philosophy.quotes.dubapps.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown. Then only the bytes received so far
					// are shown, and the bar keeps its last values.
					if (totalBytes > 0) {
						String progress = TimeFormat.formatProgress(context, progressBytes, totalBytes, 
								context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusText(progress);
					    if (downloadProgress == null) {
							    downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						    }
						    if (downloadProgress != null) {
							    // Both values go through TimeFormat.toKb before being used for the
							    // bar. The bar hides itself once progress reaches max.
							    int progressValue = TimeFormat.toKb(progressBytes);
							    int maxValue = TimeFormat.toKb(totalBytes);
							    downloadProgress.setMax(maxValue);
							    downloadProgress.setProgress(progressValue);
							    downloadProgress.setVisibility(progressValue < maxValue ? View.VISIBLE : View.GONE);
						    }
					} else {
						String progress = TimeFormat.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize));
						showStatusText(progress);
					}
					// Refreshes the menu on every progress tick, so the cancel item follows the
					// transfer's state.
					updateMenuItems();
				}
			} else if ("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (uri.equals(getCurrentUri()))) {
					showStatus(CacheStatus.CANCELLED);
					hideDownloadProgress();
			        updateMenuItems();
				}
			} else if ("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (uri.equals(getCurrentUri()))) {
					// A non-empty ERROR_MESSAGE is shown inside R.string.error_message; otherwise
					// the generic ERROR status text is used.
					String errorMessage = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheStatus.ERROR);
					}
					hideDownloadProgress();
			        updateMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the controls, status and seek bar in step with the player. State changes for other
	 * tracks reset the page to idle.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if ("philosophy.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("philosophy.quotes.dubapps.extra.STATE");
				int playerType = intent.getIntExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("philosophy.quotes.dubapps.extra.CURRENT_ITEM");
				// Requires the page's playlist index to equal the shown track and the broadcast
				// item to match that playlist's current item. The two playlists themselves are not
				// compared here; the player type check below is a separate condition.
				boolean isServiceTrack = 
						(playlist != null && 
						currentItem != null && 
						playlist.getCurrentIndex() == trackIndex &&
						currentItem.isSameAs(playlist.getCurrentItem()));
				if (playerType == 2 && playlist != null && currentItem != null && isServiceTrack) {
					// STATE must name a PlaybackState constant, because Enum.valueOf throws on a
					// null or unknown name.
					boolean isPlaying = PlaybackState.valueOf(stateString) == PlaybackState.Playing;
				    updateControls(isPlaying);
					CacheStatus cacheStatus;

					PlaybackState playbackState = PlaybackState.valueOf(stateString);
					if (playbackState == PlaybackState.Playing) {
						updateSeekBar();
						stopBlink();
						// The cache state wins over PLAYING whenever it is not NONE. For example,
						// a cache reporting DOWNLOADED shows DOWNLOADED while the file plays.
						cacheStatus = resolveCacheState(getCurrentUri(), CacheStatus.PLAYING);
					} else if (playbackState == PlaybackState.Paused) {
						startBlink();
						cacheStatus = CacheStatus.PAUSED;
					} else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						cacheStatus = resolveCacheState(getCurrentUri(), CacheStatus.STOPPED);
					} else if (playbackState == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
									showStatusText(getString(R.string.buffering));
								}
							}
						}
						return;
					} else {
						return; // Only update status for these few states
					}
					showStatus(cacheStatus);
					// The goto-track item is rechecked only when playback starts.
					if (PlaybackState.valueOf(stateString) == PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					// A state change for another player type, playlist or track resets this page
					// to idle: bar at 0, play button shown, blink stopped.
					resetSeekBar();
					updateControls(false);
					stopBlink();
				}
                
			} else if ("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
				// Matches on the FILE extra by URI, not by playlist index. Any position broadcast
				// for the same URI therefore moves this bar.
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILE");
				boolean isCurrent = isCurrentFile(uri);
				if (isCurrent) {
                    int seekPosition = intent.getIntExtra("philosophy.quotes.dubapps.extra.SEEK_POSITION", 0);
	                if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
		                showCurrentTime(TimeFormat.formatTime(seekPosition));
	                }
                    // Keeps the latest position in the cache, so restoreSeekProgress can put the
                    // bar back there when the page is reopened.
                    if (audioCacheService != null) {
					    audioCacheService.setProgress(uri, seekPosition);
                    }
				}
			} else if ("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
				// This local variable shadows the field. The page follows the service to a new
				// track only when the track differs from the one shown and the service plays this
				// page's playlist.
				int trackIndex = intent.getIntExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast_1587046070_29688cee84_Episode.this.trackIndex && isPlaylistActive()) {
					showTrack(trackIndex);
				}
			} else if ("philosophy.quotes.dubapps.broadcast.ERROR".equals(action)) {
		        // Shown only while bound. There is no URI check, so any player error marks this
		        // page with ERROR.
		        if (audioService != null) {
					showStatus(CacheStatus.ERROR);
		        }
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two cache files this page loads trigger a menu refresh; loads of other
            // files are ignored.
            if ("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
            	String sourceFile = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
	            if (sourceFile != null) {
		            if (sourceFile.equals("audio_cache.dat") ||
		            		sourceFile.equals("Podcast_1587046070_29688cee84_cache.dat")) {
			            updateMenuItems();
                    }
                }
			} else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateMenuItems();
				}
			} else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
				// the menu refreshed and DOWNLOADED shown.
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (uri.equals(getCurrentUri()))) {
                    hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheStatus.DOWNLOADED);
					if (uri != null && audioCacheService != null && playlist != null) {
						// -1 means the audio service is not bound or is on another episode. Then
						// only the state is recorded. Otherwise the current player position is
						// saved along with DOWNLOADED.
						int currentPosition = -1;
						if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
							currentPosition = audioService.getPosition();
						}
						if (currentPosition != -1) {
                            audioCacheService.setItemState(uri, currentPosition, CacheStatus.DOWNLOADED);
						} else {
							audioCacheService.setState(uri, CacheStatus.DOWNLOADED);
						}
					}
				}
			} else if ("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// The "deleted" text stays for 4500 ms. Then the status is rebuilt, with the
					// player's playing or paused state taking priority over the cache's state.
					showStatusText(context.getString(R.string.status_deleted));
					if (handler != null) {
				        handler.postDelayed(new Runnable() {
				            @Override
				            public void run() {
					            if (audioService != null) {
						            if (audioService.isPlaying()) {
							            showStatus(CacheStatus.PLAYING);
						            } else if (audioService.isPaused()) {
							            showStatus(CacheStatus.PAUSED);
						            } else {
						                if (audioCacheService != null) {
								            showStatus(audioCacheService.getState(getCurrentUri()));
						                }
						            }
					            } else {
					                if (audioCacheService != null) {
							            showStatus(audioCacheService.getState(getCurrentUri()));
					                }
					            }
					            updateMenuItems();
				            }
				        }, 4500);
					}
					// Uses the activity as the toast context, while the message string comes from
					// the receiver's context.
					Toast.makeText(Podcast_1587046070_29688cee84_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					showStatus(CacheStatus.CANCELLED);
			        updateMenuItems();
				}
			} else if ("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						showStatusText(context.getString(R.string.error_message, errorMessage));
					} else {
						showStatus(CacheStatus.ERROR);
					}
			        updateMenuItems();
				}
			} else if ("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
				    String statusCode = intent.getStringExtra("philosophy.quotes.dubapps.extra.STATUS");
				    if (statusCode != null) {
				        CacheStatus cacheStatus = CacheStatus.valueOf(statusCode);
				        showStatus(cacheStatus);
			            updateMenuItems();
				    }
                }
			}
		}
	}

	/**
	 * Returns the cache's state for uri unless the cache is unbound or reports NONE; then it
	 * returns the fallback. For example, fallback STOPPED with cache state DOWNLOADED gives
	 * DOWNLOADED, and with the cache unbound it gives STOPPED.
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus cacheState) {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
        	cacheStatus = audioCacheService.getState(uri);
        }
        if (cacheStatus != CacheStatus.NONE) {
        	cacheState = cacheStatus;
        }
        return cacheState;
	}

	/**
	 * Unlike getSeekBar, it also writes "0:00" even when no bar view exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
        showCurrentTime("0:00");
	}

	/**
	 * Applies only a stored progress above 0. A value of 0 or less leaves the bar where it is, for
	 * example at the new track's reset position.
	 */
	private void restoreSeekProgress(String uri) {
        if (audioCacheService != null) {
			int progress = audioCacheService.getProgress(uri);
			if (progress > 0) {
				if (getSeekBar() != null) {
	    			seekBar.setProgress(progress);
	                showCurrentTime(TimeFormat.formatTime(progress));
				}
			}
        }
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Every URI comparison in this
	 * class treats that as no match.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}
	
	/**
	 * Does nothing while the cache is unbound, so the previous status text stays.
	 */
	private void updateCacheStatus(String uri) {
		if (audioCacheService != null) {
	    	CacheStatus cacheStatus = audioCacheService.getState(uri);
	    	showStatus(cacheStatus);
		}
	}

	/**
	 * Handles states the same way as the STATE_CHANGED branch, but reads the state from the bound
	 * service. It does not check that the service is on the shown track; showTrack calls it after
	 * each track switch.
	 */
	private void updateUiForState() {
		if (audioService == null) return;
	    updateControls(audioService.isPlaying());
	    CacheStatus cacheStatus;

		PlaybackState playbackState = audioService.getPlaybackState();
		if (playbackState == PlaybackState.Playing) {
			updateSeekBar();
			stopBlink();
			cacheStatus = resolveCacheState(getCurrentUri(), CacheStatus.PLAYING);
		} else if (playbackState == PlaybackState.Paused) {
			startBlink();
			cacheStatus = CacheStatus.PAUSED;
		} else if (playbackState == PlaybackState.Stopped) {
			resetSeekBar();
			stopBlink();
			cacheStatus = resolveCacheState(getCurrentUri(), CacheStatus.STOPPED);
		} else if (playbackState == PlaybackState.Preparing) {
			stopBlink();
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable()) {
					if (audioCacheService == null || !audioCacheService.isDownloaded(audioItem.uri)) {
						showStatusText(getString(R.string.buffering));
					}
				}
			}
			return;
		} else {
			return; // Only update status for these few states
		}
		showStatus(cacheStatus);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Local broadcasts stay inside this app's process; all three receivers registered in
        // onStart use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast_1587046070_29688cee84_activity_title);
	    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
	    if (musicControls != null) {
	    	// The stub becomes the episode controls. View.NO_ID lets the inflated root keep
	    	// the id from its own layout.
	    	musicControls.setLayoutResource(R.layout.episode_controls);
	    	musicControls.setInflatedId(View.NO_ID);
	        View inflated = musicControls.inflate();
	        if (inflated == null) {
	        	musicControls.setVisibility(View.GONE);
	        }
	    }

	    // Clicks on play, pause and the whole buttons container are wired here. Each is also
	    // registered so a long press opens the menu built in onCreateContextMenu.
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

		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}
		
        // Looked up once; a recreated activity starts at -1 again and repeats the lookup.
        if (podcastId == -1) {
	        podcastId = ResourceLookup.getResourceId(this, "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84");
        }

        // Restores the index saved under "Track". onStart then shows that track once it has loaded
        // the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
        }
        if (this.playlist != null && trackIndex == -1) {
        	Intent intent = getIntent();
	        if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast_1587046070_29688cee84_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
	        }
        }
        
        // onDelayedAdLoad repeats this load into the same layout.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// While this page is in front, the hardware volume keys adjust the music stream, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    // Passing 0xffffffff makes applyToolbarColor derive the text color from the toolbar theme,
	    // before any swatch arrives.
	    applyToolbarColor(0xffffffff);
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the "Track" read in onCreate, so a recreated page reopens on the same
        // episode.
        outState.putInt("Track", trackIndex);
    }

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState); // Always call the superclass so it can restore the view hierarchy
    }

    @Override
	protected void setContentView() {
    	// The layout must contain the music_controls stub and the ids looked up below for the
    	// controls to appear.
    	setContentView(R.layout.audio_episode_main);
	}

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper with the "material" key.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1587046070_29688cee84_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    @Override
	protected boolean isDetailActivity() {
        return true;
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
    
	@Override
	public void onStart() {
		super.onStart();
        // On the first start the playlist comes from the playlist manager. Later starts keep the
        // one already held, which may be the service's instance.
        if (this.playlist == null) {
        	playlist = Podcast_1587046070_29688cee84_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
        	// This local shadows the field; the field changes only when showTrack accepts the
        	// index.
        	int trackIndex = -1;
        	// An index already shown or restored takes priority over the launching intent's
        	// TRACK_INDEX.
        	if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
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
        // Re-read on every start, so a preference changed in PodcastPreferences applies when the
        // user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        
	    Intent audioIntent;
        // The player is bound here but not started. BIND_AUTO_CREATE creates it if needed, and
        // startService is sent only once playback or pause is requested.
        if (!serviceBound && !audioBindPending) {
            audioBindPending = true;
    	    audioIntent = new Intent("philosophy.quotes.dubapps.audio.action.START", null, getApplicationContext(), AudioService.class);
		    audioIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound with BIND_IMPORTANT. When it is still bound
        // from an earlier start, the cache files are selected and reloaded instead.
        if (!audioCacheBound && !audioCacheBindPending) {
            audioCacheBindPending = true;
    	    audioIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(audioIntent);
            bindService(audioIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (audioCacheBound) {
			if (audioCacheService != null) {
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.loadAndMerge("Podcast_1587046070_29688cee84_cache.dat");
			}
		}
		
        // Listen for audio service broadcasts
    	if (audioServiceReceiver == null) {
    		// Each receiver is created and registered at most once per start. onStop unregisters
    		// it and nulls the field, so the next start registers a fresh one.
    		IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.broadcast.STATE_CHANGED");
            filter.addAction("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED");
            filter.addAction("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED");
            filter.addAction("philosophy.quotes.dubapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
        		broadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
    	}
        // Listen for download broadcasts
    	if (fileDownloaderReceiver == null) {
    		IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		fileDownloaderReceiver = new FileDownloaderReceiver();
    		if (fileDownloaderReceiver != null) {
        		broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
    		}
    	}
        // Listen for audio cache service broadcasts
    	if (audioCacheReceiver == null) {
    		IntentFilter filter = new IntentFilter("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED");
            filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR");
            filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED");
            filter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioCacheReceiver = new AudioCacheServiceReceiver();
    		if (audioCacheReceiver != null) {
        		broadcastManager.registerReceiver(audioCacheReceiver, filter);
    		}
    	}
    	// Refreshes the bar against whatever service is already bound. On a first start the
    	// service connects later, and onServiceConnected repeats this call.
    	updateSeekBar();
	}

	@Override
	public void onResume() {
        super.onResume();
	}
	
	@Override
	public void onPause() {
        super.onPause();
	}
    
	@Override
	public void onStop() {
		super.onStop();

        // The cache is saved while the reference is still set, before the unbinding below clears
        // it.
        AudioCacheService.saveCache(this, audioCacheService);
		
        // Unbinding here means that while stopped, the page holds no service references and
        // receives no broadcasts. Each service is rebound in the next onStart.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            audioBindPending = false;
            audioService = null;
        }
        if (audioCacheBound) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindPending = false;
            audioCacheService = null;
        }
    	if (audioServiceReceiver != null) {
    		broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	if (fileDownloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(fileDownloaderReceiver);
    		fileDownloaderReceiver = null;
    	}
    	if (audioCacheReceiver != null) {
    		broadcastManager.unregisterReceiver(audioCacheReceiver);
    		audioCacheReceiver = null;
    	}
        // A paused episode stops blinking while away; onServiceConnected starts it again on return.
        stopBlink();
        // Cached view references are dropped so the next start looks them up again. Clearing
        // seekBar also ends progressUpdater at its next tick.
        statusText = null;
        seekBar = null;
	}
	
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public void onNewIntent(Intent newIntent) {
		// setIntent lets later getIntent calls see the new TRACK_INDEX. A null playlist from the
		// manager keeps the current one.
		if (newIntent != null) {
			setIntent(newIntent);
			Playlist playlist = Podcast_1587046070_29688cee84_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
	        int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
	        if (trackIndex != -1) {
				showTrack(trackIndex);
	        }
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
    /**
     * Shows the goto item while the player is on this playlist but at another track. The menu is
     * invalidated only when visibility actually changes.
     */
    private void updateGotoItem() {
    	if (gotoTrackItem != null) {
    		boolean isVisible = gotoTrackItem.isVisible();
    		boolean newVisible = (audioService != null && trackIndex != -1 &&
    				isPlaylistActive() && !isCurrentTrack());
    		if (isVisible != newVisible) {
    			gotoTrackItem.setVisible(newVisible);
                // Invalidation makes onPrepareOptionsMenu run again, and it recomputes the item
                // from the same inputs.
                supportInvalidateOptionsMenu();
    		}
    	}
    }
    
    /**
     * Toggles only items whose visibility differs, then invalidates the menu once if any did.
     * onPrepareOptionsMenu then sets the final state, where downloadsEnabled also applies.
     */
    private void updateMenuItems() {
        boolean isUiChanged = false;
	    if (audioCacheService != null && playlist != null) {
		    String uri = getCurrentUri();

            AudioItem audioItem = playlist.getItem(trackIndex);
            // A downloaded episode is never downloadable, so download and cancel are hidden and
            // only delete can show.
            boolean isDownloadable = 
            		audioItem != null && audioItem.isDownloadable() && !audioCacheService.isDownloaded(uri);
                    
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean newVisible = 
                		isDownloadable && canDownload(uri);
                if (isVisible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    isUiChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
			    boolean newVisible = 
					    isDownloadable && isDownloading(uri);
                if (isVisible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    isUiChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean newVisible = 
                		audioCacheService.isDownloaded(getCurrentUri());
                if (isVisible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    isUiChanged = true;
                }
            }
	    } else {
            // Without the cache service or a playlist, all three download items are hidden.
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                isUiChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                isUiChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                isUiChanged = true;
            }
	    }
        if (isUiChanged) {
            supportInvalidateOptionsMenu();
        }
	}

	/**
	 * Repeated calls leave the timer's behaviour to BlinkTimer; stopBlink is what restores a
	 * steady display.
	 */
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}
	/**
	 * Acts only once the time view has been found. It then forces the time visible, so the label
	 * never stays hidden mid-blink.
	 */
	private void stopBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Exactly one of play and pause is shown, and tapping the controls container does what the
	 * visible button does.
	 */
	private void updateControls(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (controlsView == null) {
			controlsView = findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			controlsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Always looks the bar up again, unlike getSeekBar, because it runs after restarts and service
	 * connections.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (this.seekBar != null && audioService != null) {
	        boolean isPlaylistSame = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isSameTrack = isPlaylistSame && (audioService.currentIndex == trackIndex);
            // hasTrack is also required. A service on this playlist and index without a loaded
            // track falls through to the cached-progress branch.
            boolean isCurrent = audioService.hasTrack() && isSameTrack;
            if (isCurrent) {
			    // The service duration becomes the bar maximum, so progress uses the same units as
			    // getPosition and seekTo.
			    seekBar.setMax(audioService.getDuration());
                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(TimeFormat.formatTime(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    showCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                showTotalTime((totalTime > 0) ? TimeFormat.formatTime(totalTime) : "0:00");
                
                // Starts the one-second progress loop only while playing; a paused track shows a
                // fixed position.
                if (audioService.isPlaying()) {
                    // Kick off the repeating update
	                seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
            // Look for a position in the cache
            	AudioItem audioItem = null;
            	// When the player is elsewhere, the bar shows the position the cache stored for
            	// this episode. Without the cache or an item, it shows 0.
            	if (playlist != null) {
                	audioItem = playlist.getItem(trackIndex);
            	}
                if (audioCacheService != null && audioItem != null) {
                	int seekPosition = audioCacheService.getProgress(audioItem.uri);
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormat.formatTime(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                } else {
                	seekBar.setProgress(0);
                }
            }
            
            // A new listener is installed on every call. A drag seeks the player only when it is
            // on this track, but the time text and cached progress change either way, so a later
            // play() starts from the dragged point.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act. Programmatic setProgress calls from the updater and
					// receivers report fromUser as false and are ignored.
					if (fromUser) {
						if (audioService != null) {
	                        boolean isPlaylistSame = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	                        boolean isSameTrack = isPlaylistSame && (audioService.currentIndex == trackIndex);
	                        if (isSameTrack) {
	                            audioService.seekTo(progress);
	                        }
							showCurrentTime(TimeFormat.formatTime(progress));
							if (audioCacheService != null) {
                                audioCacheService.setProgress(getCurrentUri(), progress);
							}
						}
	                }
				}
			});

            // Shows pause only while the service plays this page's track; playback anywhere else
            // shows play.
            updateControls(audioService.isPlaying() && isSameTrack);
	    }
	}
		
    /**
     * Keeps references to four items so the updaters can toggle them later without a Menu. The
     * share item stays only when shareEnabled is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (shareItem != null) {
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
		    }
		} else {
	        menu.removeItem(R.id.share);
		}

        // Hands the inflater and menu to the base class's three-argument overload, which decides
        // the return value.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Recomputes the goto and download items from scratch each time the menu is prepared,
     * independent of their previous visibility.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
        	if (playlist != null && audioService != null) {
	            boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
        	    int index = playlist.getCurrentIndex();
        	    // For example, a service on this playlist at current index 3 while track 1 is
        	    // shown makes goto visible. An index of -1 or 1 hides it.
        	    gotoTrackItem.setVisible(isPlaylistSame && (index != -1 && index != trackIndex));
        	} else {
        		gotoTrackItem.setVisible(false);
        	}
       	}
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
        	String uri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = (audioItem != null && 
                    audioItem.isDownloadable() && !audioCacheService.isDownloaded(uri));
        	if (downloadItem != null) {
        		downloadItem.setVisible(isDownloadable && canDownload(uri));
        	}
        	if (cancelDownloadItem != null) {
        		cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
        	}
        	if (deleteItem != null) {
        		deleteItem.setVisible(audioCacheService.isDownloaded(getCurrentUri()));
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
    
    /**
     * Each handled item returns true; unknown ids go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent settingsIntent;
    	Intent intent;
    	int trackIndex;
    	switch (item.getItemId()) {
    	    case R.id.goto_current_track:
                if (playlist != null) {
            	    trackIndex = playlist.getCurrentIndex();
        	        if (trackIndex != -1) {
        		        showTrack(trackIndex);
        		        return true;
        	        }
                }
                // The toast tells "no playlist" apart from a playlist with no current index.
                int errorMessage = (playlist != null) ? R.string.no_current_track : R.string.error_no_playlist;
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                return true;
    	    case R.id.rewind:
                // isPlaylistActive guarantees audioService is non-null for seekTo. The stored
                // progress is reset for the playlist's current item, and the bar only when that
                // item is the one shown.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                    	AudioItem audioItem = playlist.getCurrentItem();
                    	if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                    	}
                    }
                    if (getSeekBar() != null && isPlayingCurrent()) {
                        seekBar.setProgress(0);
                        showCurrentTime("0:00");
                    }
                }
    	        return true;
    	    case R.id.stop:
    	        // Sends STOP only when the player holds this page's playlist, whatever track it is
    	        // on.
    	        if (isPlaylistActive()) {
    	            intent = new Intent("philosophy.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    	            startService(intent);
                }
    	        return true;
    	    case R.id.download:
			    // A bound cache is called directly. Otherwise the request goes out as a DOWNLOAD
			    // intent with AUTOPLAY false, which also starts the cache service.
			    if (audioCacheService != null) {
			    	audioCacheService.downloadIfNeeded(getCurrentUri(), false);
			    } else {
					intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    	    intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
		    	    intent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
		            startService(intent);
			    }
		        return true;
    	    case R.id.cancel_download:
    	        if (audioCacheService != null) {
    	        	audioCacheService.cancelDownload(getCurrentUri());
                }
    	        return true;
    	    case R.id.delete:
			    if (audioCacheService != null) {
			    	audioCacheService.deleteCache(getCurrentUri());
			    } else {
					intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    	    intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
		            startService(intent);
			    }
		        return true;
    	    case R.id.share:
        		// Builds "title (artist, album, date) uri" from the parts that are non-empty. For
        		// example, title T with artist A and album B gives "T (A, B) " followed by the
        		// episode URI; the date appears only when DateParser can read pubDate.
        		intent = new Intent(Intent.ACTION_SEND);
	  	        intent.setType("text/plain");
        		String shareText = "";
        		String titleText = getTitle().toString();
	    		if (playlist != null) {
	                AudioItem audioItem = playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
            		    titleText = audioItem.title;
                        
            	        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String pubDate = audioItem.pubDate;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
			            boolean hasDate = (pubDate != null && pubDate.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            titleText += " (";
                            if (hasArtist) {
                                titleText += artist;
                                if (hasAlbum) {
                                    titleText += ", " + album;
                                }
				                if (hasDate) {
							        Date date = DateParser.parse(pubDate);
							        if (date != null) {
						                titleText += ", " + DateUtils.formatDateTime(this, date.getTime(), 
						            		        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
				                }
                            } else if (hasAlbum) {
                                titleText += album;
				                if (hasDate) {
							        Date date = DateParser.parse(pubDate);
							        if (date != null) {
						                titleText += ", " + DateUtils.formatDateTime(this, date.getTime(), 
						            		        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
				                }
                            } else if (hasDate) {
							    Date date = DateParser.parse(pubDate);
							    if (date != null) {
				                    titleText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
				            }
                            titleText += ")";
                        }
                    
                        shareText += titleText + " ";
                        shareText += audioItem.uri;
		            }
	    		    // With a playlist, the shared text is the built string. Without one, it stays
	    		    // the activity title.
	    		    titleText = shareText;
                }
		        // The chosen text is wrapped in R.string.listening_to before it is sent to the
		        // system chooser.
		        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleText));
	        	startActivity(intent);
    	        return true;
    	    case R.id.preferences:
    	        settingsIntent = new Intent(this, PodcastPreferences.class);
    	        startActivity(settingsIntent);
		        return true;
    	    default:
    	        return super.onOptionsItemSelected(item);
    	}
	}
	
    /**
     * Offers entries by state under ids 11 to 19, which onContextItemSelected switches on. Nothing
     * beyond the header is added unless both the cache and a playlist are present.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        
	    if (audioCacheService != null && playlist != null) {
	    	AudioItem audioItem = playlist.getItem(trackIndex);
            // Covers a downloadable episode with no downloaded copy. The other branch handles
            // local, non-downloadable or already downloaded items, which can only be played,
            // paused or stopped.
            if (audioItem != null && audioItem.isDownloadable() &&
                    !audioCacheService.isDownloaded(getCurrentUri())) {
        
            	if (downloadsEnabled && canDownload(getCurrentUri())) {
	                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
	                addMenuItem(menu, 12, R.string.audio_context_menu_download);
			    }
			    if (isQueuedOrDownloading(getCurrentUri())) {
				    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                
				// Stream is offered unless the cache reports streaming, downloading, downloaded,
				// playing or paused.
				boolean isStreamable = true;
                String uri = getCurrentUri();
		        CacheStatus cacheState;
			    if (audioCacheService != null) {
				    cacheState = audioCacheService.getState(uri);
				    isStreamable = (cacheState != CacheStatus.STREAMING && 
						    cacheState != CacheStatus.DOWNLOADING && 
						    cacheState != CacheStatus.DOWNLOADED &&
						    cacheState != CacheStatus.PLAYING &&
						    cacheState != CacheStatus.PAUSED);
			    }
			    if (isStreamable) {
	                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			    }
				if (isPlayingCurrent() && audioService.isPlaying()) {
			        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			    }
				if (isPlayingCurrent() && (audioService.isPlaying() || 
						audioService.isPaused())) {
			        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			    }
            } else {
			    // Without a bound service, isPlayingCurrent is false, so the condition
			    // short-circuits before audioService is touched and Play is always offered.
			    if (audioService == null) {
				    if (!isPlayingCurrent() || !audioService.isPlaying()) {
			            addMenuItem(menu, 15, R.string.audio_context_menu_play);
				    }
			    } else {
				    if (!isPlayingCurrent() || !audioService.isPlaying()) {
			            addMenuItem(menu, 15, R.string.audio_context_menu_play);
				    }
				    if (isPlayingCurrent() && audioService.isPlaying()) {
			            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				    }
				    if (isPlayingCurrent() && (audioService.isPlaying() || 
						    audioService.isPaused())) {
			            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				    }
                }
		    }
        
            // Rewind is offered whenever the bar shows a position above 0. Selecting it acts only
            // while the player holds this playlist.
            if (seekBar != null && seekBar.getProgress() > 0) {
	            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
        
            if (audioCacheService.isDownloaded(getCurrentUri())) {
	            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
	    }
    }
    
    /**
     * Skips an id that is already present, so repeated calls never add duplicate entries.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
    	if (menu.findItem(id) == null) {
    		menu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
    }
    
    /**
     * Entries that start playback leave the switch through break and reach the shared analytics
     * event at the end. Every other entry returns directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    	    case 11: // Download and play
		        if (playlist != null) {
		        	AudioItem audioItem = playlist.getItem(trackIndex);
		        	if (audioItem != null) {
			            // A fresh request code keeps this PendingIntent distinct from earlier
			            // ones. It is handed to the cache together with the download request, or
			            // put in AUTOPLAY_INTENT when the cache is unbound.
			            int requestCode = RequestCodes.next();
			            PendingIntent playIntent = 
			            		Podcast_1587046070_29688cee84.createPendingIntent(
				                this, playlist, trackIndex, audioItem.title, requestCode);
			            if (audioCacheService != null) {
				            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
			            } else {
				            Intent intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", true);
			                intent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
			            }
			            // Only a found item reaches the analytics event. Otherwise the case
			            // returns true without recording it.
			            break;
			        }
		        }
                return true;
    	    case 12: // Download
			    if (audioCacheService != null) {
			    	audioCacheService.downloadIfNeeded(getCurrentUri(), false);
			    } else {
				    Intent intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
                    startService(intent);
			    }
			    return true;
    	    case 13: // Cancel download
    	        if (audioCacheService != null) {
    	        	audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
    	    case 14: // Stream
                play(PlayMode.STREAM);
                break;
    	    case 15: // Play
                play(this.playMode);
                break;
    	    case 16: // Pause
    	    	// Checked here as well as inside pausePlayback, so the entry does nothing unless
    	    	// this exact track is loaded.
    	    	if (isPlayingCurrent()) {
                    pausePlayback();
    	    	}
                return true;
    	    case 17: // Stop
    	        if (isPlaylistActive()) {
    	            Intent intent = new Intent("philosophy.quotes.dubapps.audio.action.STOP", null, getApplicationContext(), AudioService.class);
    	            startService(intent);
                }
                return true;
    	    case 18: // Rewind
		        if (isPlaylistActive()) {
		            // Same steps as the options-menu rewind, with an early return once the bar has
		            // been reset.
		            audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                    	AudioItem audioItem = playlist.getCurrentItem();
                    	if (audioItem != null) {
                            audioCacheService.setProgress(audioItem.uri, 0);
                    	}
                    }
		            if (getSeekBar() != null && isPlayingCurrent()) {
		                seekBar.setProgress(0);
		                showCurrentTime("0:00");
                        return true;
		            }
        	    }
		        return true;
    	    case 19: // Delete
			    if (audioCacheService != null) {
			    	audioCacheService.deleteCache(getCurrentUri());
			    } else {
				    Intent intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", getCurrentUri());
                    startService(intent);
			    }
                return true;
    		default:
                return super.onContextItemSelected(item);
    	}
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Podcast Episode", "Play", "Podcast_1587046070_29688cee84");
		return true;
    }

	/**
	 * Does nothing unless the playlist has an item at trackIndex. Only then is the field updated
	 * and the page filled for that episode, so an invalid index leaves the previous track on
	 * screen.
	 */
	private void showTrack(int trackIndex) {
        if (playlist != null) {
	        AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
		        this.trackIndex = trackIndex;

            	// Show title, description and pubDate
		        String episodeTitle = audioItem.title;
		        String trackDescription = audioItem.description;
        
		        String dateText = "";
		        String pubDate = audioItem.pubDate;
		        // pubDate is shown relative to now with minute resolution and abbreviated units.
		        // When DateParser cannot read it, the raw string is shown instead.
		        if (pubDate != null && pubDate.length() > 0) {
			        Date date = DateParser.parse(pubDate);
			        Date now = new Date();
			        if (date != null) {
		                CharSequence compactTimeSpan = DateUtils.getRelativeTimeSpanString(
		            		date.getTime(), 
		        		    now.getTime(), 
		        		    DateUtils.MINUTE_IN_MILLIS, 
				            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
		                dateText = compactTimeSpan.toString();
		            } else {
		        	    dateText = pubDate;
		            }
		        }
		        
		        TextView titleTextView = (TextView)findViewById(R.id.title_text);
		        if (titleTextView != null) {
		        	titleTextView.setText(episodeTitle);
		        }

		        String subtitleText = "";
		        TextView subtitleTextView = (TextView)findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// For example, index 0 in a playlist of 12 formats x_of_y with 1 and 12.
					subtitleText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
		            if (subtitleTextView != null) {
			            subtitleTextView.setText(subtitleText);
			            subtitleTextView.setVisibility(View.VISIBLE);
		            }
                } else {
		            if (subtitleTextView != null) {
			            subtitleTextView.setVisibility(View.GONE);
		            }
                }

		        TextView dateTextView = (TextView)findViewById(R.id.date_text);
		        if (dateText != null && dateText.length() > 0) {
		            if (dateTextView != null) {
			            dateTextView.setText(dateText);
			            dateTextView.setVisibility(View.VISIBLE);
		            }
		        } else {
		            if (dateTextView != null) {
			            dateTextView.setVisibility(View.GONE);
		            }
		        }
	            
		        TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		        if (descriptionTextView != null) {
		        	// A null description falls back to R.string.no_description; an empty one is
		        	// shown as it is.
		        	descriptionTextView.setText((trackDescription != null) ? trackDescription : getString(R.string.no_description));
		        }
		        
		        TextView headingTextView = (TextView)findViewById(R.id.artist_heading);
		        View lineView = findViewById(R.id.artist_line);
		        String artist = "";
		        TextView artistTextView = (TextView)findViewById(R.id.artist_text);
		        if (artist.length() > 0) {
		            if (headingTextView != null) {
			            headingTextView.setVisibility(View.VISIBLE);
		            }
		            if (lineView != null) {
			            lineView.setVisibility(View.VISIBLE);
		            }
		            if (artistTextView != null) {
			            artistTextView.setText(artist);
			            artistTextView.setVisibility(View.VISIBLE);
		            }
                } else {
		            if (headingTextView != null) {
			            headingTextView.setVisibility(View.GONE);
		            }
		            if (lineView != null) {
			            lineView.setVisibility(View.GONE);
		            }
		            if (artistTextView != null) {
			            artistTextView.setVisibility(View.GONE);
		            }
                }

		        updateCacheStatus(audioItem.uri);
                CacheStatus cacheState = getCacheState(audioItem.uri);
				// The download bar stays visible only while this episode is downloading.
				if (cacheState != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}
				int length = audioItem.duration;
		        // A positive duration sets the total time and a bar maximum of duration times
		        // 1000; for example, 1800 gives 1800000. A duration of 0 or less leaves both as
		        // they were for the previous track.
		        if (length > 0) {
			        showTotalTime(TimeFormat.formatDuration(length));
			        if (getSeekBar() != null) {
		        	    seekBar.setMax(length * 1000);
		            }
                }
				// Restored after the new maximum, so the bar does not clamp it to the old one.
				restoreSeekProgress(audioItem.uri);

			    // Menu, controls and status are refreshed last, after trackIndex is set, since
			    // each of them reads it.
			    updateGotoItem();
			    updateMenuItems();
		        updateUiForState();
			    getActivityTitleForAnalytics();
			    // The podcast name is looked up from podcastId at the time of the event, and the
			    // episode title is the label.
			    Analytics.trackEvent("Podcast (" + ResourceLookup.getPodcastName(this, podcastId) + ")", "Show Track", episodeTitle);
            }
        }
	}

}
