/*
 * Runs one audio playlist screen: it gets a Playlist, shows it in a RecyclerView, and sends play,
 * pause, seek, skip, shuffle and repeat commands to a bound AudioService while mirroring that
 * service's state in a control bar. onStart binds the service through playerConnection and
 * registers three local broadcast receivers, and onStop saves, unbinds and unregisters them, so
 * the UI follows the service only between those two calls. A separate PlaylistManager service
 * loads or expands the playlist, and its broadcasts replace the shared `playlist` field and push
 * it into the service. Most UI updates are gated by isPlayingThisPlaylist, which compares
 * `playlist` with the service's playlist. The long-press menu adds track info via background
 * resolver tasks, ringtone setting behind two permission checks, sharing, and cache download or
 * delete requests.
 */
package philosophy.quotes.dubapps;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Listens for its own button clicks and for the playlist adapter's row events, so a row tap
 * reaches onEpisodeOpen and a row long-press reaches onEpisodeContextMenu, both with the row
 * index.
 */
public class Audioplayer_1586518118_9ffe18f4bd extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.AdapterClickListener, PlaylistAdapter.AdapterContextListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this screen shares it; within this class only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Set only by onToolbarSwatchReady when the swatch is not 0xffffffff, and painted as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    private boolean cacheBound;
    /**
     * Last text handed to setTrackTitle, kept even when the title view cannot be found. It is
     * saved as "StatusText" so the title survives recreation, and several handlers compare it with
     * R.string.no_track before overwriting it.
     */
    private String trackTitle;
    /**
     * Created in onCreate; saveListPosition and restoreListPosition read and set the scroll
     * position through it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means not looked up yet; onCreate fills it from ResourceLookup, and the share actions use
     * it for their fallback text.
     */
    int titleResId = -1;
    /**
     * Null until playerConnection connects and again after onDestroy, so every use checks it
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays the spinner when it sees this flag, and it is saved as
     * "StartProgressWhenActionReady" so the request survives recreation.
     */
    private boolean progressRunning;
    /**
     * Ringtone request parked across permission dialogs, the system settings screen and the
     * permission callback; -1 means none pending. Values 1, 2 and 3 stand for ringtone,
     * notification and alarm, and the same value is used as the permission request code.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist row for the parked ringtone request; -1 means none pending. It is reset together
     * with pendingRingtoneType.
     */
    private int pendingItemIndex = -1;
    /**
     * Playlist shown in the list. It is built from resources in onCreate or replaced by
     * PlaylistManagerReceiver, and onServiceConnected swaps it for the service's own object when
     * both describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested, so onStart does not bind a second time while a connection is
     * pending; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * These four flags gate both the entries onEpisodeContextMenu adds and the handling in
     * onContextItemSelected, so an entry shows and acts only when its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the menu and is pinned to
     * the toolbar.
     */
    private boolean shareVisible = false;
    /**
     * True for expandable playlists; keeps the refresh item in the options menu. It is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a playlist the PlaylistManager must expand. It decides
     * between loading and building from resources in onCreate, and whether onStop and onRestart
     * talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Track to start once both playlist and service are ready, taken from the launch intent extra
     * "AutoPlayTrack"; -1 means none. Whichever of onServiceConnected or refreshPlaylistView
     * handles it first resets it to -1, so it fires at most once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When set, the first of onServiceConnected or refreshPlaylistView to run starts track 0 and
     * clears it; onCreate starts it as false.
     */
    private boolean refreshPending;
    private CacheSyncTask cacheSyncTask;
    /**
     * Visibility phase of the current-time label; each blinker tick flips it.
     */
    private boolean timeBlinkOn = false;
    /**
     * Refresh menu item, or null before the menu is built or when the refresh entry was removed;
     * the spinner methods act on it only when it is set.
     */
    private MenuItem refreshItem;
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Created with the activity, so it posts to the thread that built the activity; resolver
     * callbacks use it to move dialog changes onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * On each run the label is shown when the flag is set and hidden otherwise, then the flag
     * flips, so successive runs alternate visible and invisible. Starting with the flag false, the
     * first run hides the label.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service, with -1 standing for no position and
     * shown as "0:00". It reposts itself after 1000 ms only while the service reports playing, so
     * the loop stops by itself when playback stops; refreshPlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.formatTime(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * True while the track-info dialog (id 2) is meant to be shown; its OK button and cancel clear
     * it. It is saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up for the progress dialog (id 3). It is saved as
     * "GettingTrackInfo", and onCreate uses its presence to request a fresh playlist load.
     */
    AudioItem pendingItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running resolver for the track-info lookup; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackTask trackInfoTask;
    /**
     * Compared with a live item's uri before resolving; a match skips the MediaResolver lookup and
     * shows the info with unknown metadata. It is saved and restored across recreation.
     */
    volatile String lastBad7Html;
    /**
     * Scroll offset of the track-info text, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Both colours are recomputed by applyThemeColors: primary tints the active controls and text,
     * secondary tints the shuffle and repeat indicators when their mode is off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Ties the activity to AudioService. On connect the steps run in order: take the service,
     * refresh the controls, resume blinking if paused, reconcile playlists, start any pending
     * autoplay, then repaint the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder playerServiceBinder = (ServiceBinder) service;
            // The checks that follow allow for this lookup yielding null.
            audioService = (AudioService) playerServiceBinder.serviceReference.get();
            serviceBound = true;

            refreshPlayerUi();

            // A service left paused on this playlist must blink its time label as soon as the
            // screen reattaches.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // An empty service is handed this playlist. If the service already holds a
                // playlist that isSamePlaylist matches, that object is adopted here instead, so
                // the activity, service and adapter all share one instance and the service's
                // current index and state are kept.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setActive(false);
                }
                else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 0;
                    audioService.setActive(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A pending autoplay index wins over refreshPending, and both are consumed here so
                // refreshPlaylistView does not start the same track again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Binds the audio cache service. On connect it selects "audio_cache.dat" and then merges this
     * screen's own cache file into it, so the merge always lands in the selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder cacheServiceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) cacheServiceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audioplayer_1586518118_9ffe18f4bd_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache api is dropped with the binding.
            cacheApi = null;
        }
    };

    /**
     * Lower-cases the base name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";

        return eventName.toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. Example: title "Intro", artist "Ann", album "Live", no
     * publish date, uri "u" gives "Intro (Ann, Live) u", passed as the argument of
     * R.string.listening_to. Without a title the uri alone is used, and with neither an empty
     * string is passed.
     */
    private String formatNowPlaying(AudioItem item) {
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String author = item.artist;
            String album = item.album;
            String publishDate = item.pubDate;
            boolean hasAuthor = author != null && author.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasPublishDate = publishDate != null && publishDate.length() > 0;

            // Parentheses are added only when artist, album or publish date is present; the parts
            // always appear in that order, separated by commas.
            if (hasAuthor || hasAlbum || hasPublishDate) {
                title += " (";

                if (hasAuthor) {
                    title += author;

                    if (hasAlbum) {
                        title += ", " + album;
                    }

                    if (hasPublishDate) {
                        title += ", " + publishDate;
                    }
                }
                else if (hasAlbum) {
                    title += album;

                    if (hasPublishDate) {
                        title += ", " + publishDate;
                    }
                }
                else if (hasPublishDate) {
                    title += publishDate;
                }

                title += ")";
            }

            // The uri follows the title after a single space.
            if (item.hasUri()) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
            }

            return getString(R.string.listening_to, title);
        }
        else if (item != null && item.uri != null && item.uri.length() > 0) {
            return getString(R.string.listening_to, item.uri);
        }
        else {
            return getString(R.string.listening_to, "");
        }
    }

    /**
     * Parks the request, then checks storage write permission. If it is missing, the user either
     * sees a rationale dialog or is asked directly, with the type used as request code so
     * onRequestPermissionsResult can map 1, 2 and 3 back to a ringtone kind. If it is granted, the
     * type maps to a RingtoneManager constant and the request is cleared; a type outside 1 to 3
     * only clears it.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(Audioplayer_1586518118_9ffe18f4bd.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audioplayer_1586518118_9ffe18f4bd.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType still holds the type given to this method,
                                // so the request code matches the direct request below.
                                ActivityCompat.requestPermissions(Audioplayer_1586518118_9ffe18f4bd.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            // Cancel, or any other button, drops the parked request so a later
                            // permission result cannot act on stale values.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing with back also drops the parked request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON, passing the caller's
     * maximum age in milliseconds. PlaylistManagerReceiver handles the LOADED and NOT_LOADED
     * broadcasts, and NOT_LOADED falls back to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeInMS) {
        Intent intent = new Intent("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.action.LOAD", null, this, Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.class);

        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Audioplayer_1586518118_9ffe18f4bd_playlist.json");
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMS);
        startService(intent);
    }

    /**
     * One listener serves both buttons, so it must switch on `which`; dismissing without a button
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClicked, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audioplayer_1586518118_9ffe18f4bd.this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonClicked).setNegativeButton(android.R.string.cancel, buttonClicked).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Clears the lookup state first, so a state save after this point no longer records a pending
     * lookup. The dialog work is posted to the handler because resolver callbacks may arrive off
     * the main thread: close the progress dialog, build the texts, then show the info dialog.
     */
    private void showTrackInfo(AudioItem item, PlaybackResult metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metadataString = "";
                    final String lineBreak = System.getProperty("line.separator");

                    // Null metadata and the unknown() result are treated alike: only the item
                    // title is shown and the metadata text stays empty.
                    if (metadata != null && metadata != PlaybackResult.unknown()) {
                        String metadataDescription = metadata.getDescription();
                        // A non-empty description is appended to the title after a blank line,
                        // e.g. "Song" and "Live set" become "Song", an empty line, then "Live
                        // set".
                        if (metadataDescription.length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + metadataDescription;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Non-zero `online` picks the online text; each following statistic goes
                        // on its own line.
                        metadataString = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadataString += lineBreak + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        metadataString += lineBreak + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        metadataString += lineBreak + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        metadataString += lineBreak + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = metadataString;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows and
                    // shows only title, the metadata text and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the uri differed from lastBad7Html.
                    Analytics.trackEvent("Audio", "Show Track Info", isNotLastBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * True for any non-null URI that differs from lastBad7Html. A null URI never passes.
     */
    private boolean isNotLastBad7Html(String uri) {
        return uri != null && !uri.equals(lastBad7Html);
    }

    /**
     * Repaints the shuffle indicator: SHUFFLE tints it with primaryColor, SEQUENTIAL resets the
     * icon and tints it with secondaryColor. SHUFFLE only changes the tint and keeps whatever icon
     * is set. A missing indicator view is ignored.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null) {
            return;
        }

        int color = secondaryColor;

        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;

            case SHUFFLE:
                color = primaryColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to both this playlist and the service's playlist, then repaints,
     * persists and optionally toasts. Menu handlers pass null as the message to stay silent, while
     * the indicator button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reorders immediately; going back to SEQUENTIAL only changes the
            // mode and leaves the shuffled list as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copyFromPlaylist = false;

                if (playlist != null) {
                    if (playlist.shuffledItems != null) {
                        final int shuffledSize = playlist.shuffledItems.size();

                        // The service reuses this playlist's shuffled order when it has no items
                        // or the sizes match, so both play the same order. Example: 10 shuffled
                        // here and 10 in the service copies; 10 here and 12 there lets the service
                        // shuffle on its own.
                        if (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0 || shuffledSize == audioServicePlaylist.items.size()) {
                            copyFromPlaylist = true;
                            audioServicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                        }
                    }
                }

                if (!copyFromPlaylist) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor != null) {
                // getShuffleMode reads this key before anything else, so the value saved here
                // overrides the playlist's field on later reads; commit writes it before
                // returning.
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repaints the repeat indicator: OFF uses the plain icon with secondaryColor, ONE_TRACK the
     * repeat-one icon and ALL_TRACKS the plain icon, both with primaryColor. A missing view is
     * ignored.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null) {
            return;
        }

        int color = secondaryColor;

        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                color = primaryColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode on the service and on this playlist, repaints the indicator and
     * persists the mode under "REPEAT_MODE", which getRepeatMode reads first. A non-empty message
     * is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor prefEditor = preferences.edit();

            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows pause only when playback is reported and the service is on this playlist, and shows
     * play in every other case, so another screen's playback never shows a pause button here.
     * Buttons are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Parks the request and asks the user to open the system screen for modifying settings, scoped
     * to this package with request code 50. onActivityResult resumes from there, while cancel
     * drops the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRingtoneType = type;
        pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent manageWriteSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:philosophy.quotes.dubapps");

                        manageWriteSettings.setData(uri);
                        startActivityForResult(manageWriteSettings, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Derives the control colours and tints the bar. The value 0xffffffff means no colour was
     * supplied: primary then comes from the toolbar theme, converted to a text colour, and stays
     * unchanged if the theme attribute does not resolve. Secondary is the theme colour blended
     * with primary, or equal to primary when no theme attribute exists. onCreate calls this with
     * 0xffffffff and onToolbarSwatchReady calls it with the swatch's body text colour.
     */
    private void applyThemeColors(int color) {
        int textColor = color;

        if (color == 0xffffffff) {
            int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                textColor = ThemeUtils.getThemeColor(this, themeAttr);
                textColor = ThemeUtils.toTextColor(textColor);
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            int themeColor = ThemeUtils.getThemeColor(this, themeAttr);

            secondaryColor = ThemeUtils.blend(themeColor, primaryColor);
        }

        ImageView playControl = (ImageView) findViewById(R.id.play);

        if (playControl != null) {
            playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        playControl = (ImageView) findViewById(R.id.pause);

        if (playControl != null) {
            playControl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order, each ending with a long toast on failure: storage mounted, playlist
     * present, index valid, source not live, and telephony present when a phone ringtone is asked
     * for. Only then is SetRingtoneService started with the item, playlist folder and type, so
     * notification and alarm sounds can be set on devices without a phone.
     */
    private void setRingtone(int selectedItemIndex, int ringToneType) {
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for unknown types; every caller here passes one of the
            // three RingtoneManager constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item = playlist.isValidIndex(selectedItemIndex) ? playlist.getItem(selectedItemIndex) : null;

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                    serviceIntent.putExtra("philosophy.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("philosophy.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("philosophy.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", ringToneType);
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Looks up the total-time label on first use and skips the update if the layout has none.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Row-tap entry from the adapter; negative indexes are ignored, others start the track and log
     * a play event.
     */
    @Override
    public void onEpisodeOpen(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audioplayer_1586518118_9ffe18f4bd");
    }

    /**
     * Marks the index current, then reads the item through the adapter, which may hold the
     * service's playlist object. Playback starts only when both item and service exist: the
     * service receives this playlist and a PLAY intent with the index. The title view reference is
     * cleared so the next setTrackTitle looks it up again, and the service is bound if needed,
     * otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assigned in onCreate without a null check, so this must not run before
        // onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setActive(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", index);

            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Looks up the current-time label on first use; both the progress loop and the seek listener
     * write through here.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The text is stored even when no title view exists yet, so state saving and later comparisons
     * still see it.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Puts the bar and time label back to zero; the seek bar is looked up again if onStop cleared
     * it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Makes the current time blink while playback is paused
    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Forces the label visible after stopping, since the blinker may have left it hidden
     * mid-cycle; without a found label nothing is stopped.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the position of the current track
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                // Runs only when the service already has a playlist; with none, the loaded
                // playlist is installed directly below.
                Playlist.reset();

                // Position matching is needed only when the service holds a different object from
                // ours; a service on an unrelated playlist is left untouched by the early return.
                if (!audioServicePlaylist.equalsPlaylist(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    int playerPosition = audioServicePlaylist.getCurrentIndex();

                    // The service's stored index is trusted only when the item there is still the
                    // one it is playing. Otherwise the playing item is searched in the loaded
                    // list, first as an item and then by uri; no playing item means -1, which the
                    // validity check below skips.
                    if (playerPosition == -1 || !AudioItem.same(audioServicePlaylist.getItem(playerPosition), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            playerPosition = loadedPlaylist.indexOf(item);

                            if (playerPosition == -1) {
                                playerPosition = loadedPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            playerPosition = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(playerPosition)) {
                        loadedPlaylist.setCurrentIndex(playerPosition);
                    }
                }

                // Carries the service's playback state into the loaded copy before it replaces the
                // service's playlist.
                loadedPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but ignores every broadcast unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("philosophy.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                String state = receivedIntent.getStringExtra("philosophy.quotes.dubapps.extra.STATE");
                receivedIntent.getIntExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState exactly; the player-type extra
                // read above is not used.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing shows the upcoming title and the pause button and zeroes the
                    // progress before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Each state change redraws every row so per-row play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null between onStop and the next refresh; position updates are
                // dropped then.
                if (seekBar != null) {
                    int position = receivedIntent.getIntExtra("philosophy.quotes.dubapps.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                }
            }
            else if ("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = receivedIntent.getStringExtra("philosophy.quotes.dubapps.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track text. While stopped, other text is replaced by
                // an empty title unless the title already reads no-track, e.g. title "Song A" plus
                // incoming "Song B" while stopped gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("philosophy.quotes.dubapps.broadcast.ERROR".equals(action)) {
                // Errors replace the title when the broadcast carries a message.
                String errorMessage = receivedIntent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if ("philosophy.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("philosophy.quotes.dubapps.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Folds PlaylistManager results into this screen. LOADED and EXPANDED adopt the manager's
     * current playlist; NOT_LOADED falls back to expanding from resources; an ERROR with status
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            String action = receivedIntent.getAction();

            if ("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service with the old
                // playlist; a service without a playlist counts as playing this one.
                final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before replacement, so the stored preferences win over
                // whatever the loaded file holds.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A successfully loaded list is written back through the manager, which also
                    // publishes it as the manager's current playlist.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlayerUi();

                    // A paused service on this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the track resources are expanded instead.
                expandPlaylist();
            }
            else if ("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist localPlaylist = Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.getCurrentPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner stops after every EXPANDED broadcast, even when the manager had no
                // current playlist.
                stopRefreshSpinner();
            }
            else if ("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = receivedIntent.getStringExtra("philosophy.quotes.dubapps.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf needs the status extra to be an exact PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Checks each playlist item's cache entry against its file and the service's live state off
     * the main thread and reports whether any row needs redrawing. `owner` is dereferenced without
     * checks, so it must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1586518118_9ffe18f4bd owner;

        /**
         * Returns false when the owner has no playlist or cache service; otherwise the result says
         * whether any cache entry changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            if (owner.playlist != null && owner.audioCacheService != null) {
                Boolean cacheUiChanged = false;
                // Storage and download permission are read once per run, so a change during the
                // loop is seen only on the next run.
                final boolean haveExternalStorage = StorageUtils.isExternalStorageAvailable();
                final boolean queuedDownloadAllowed = StorageUtils.isQueuedDownloadAllowed();

                if (owner.audioService != null) {
                    final boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    final AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int N = owner.playlist.size();

                    for (int i = 0; i < N; ++i) {
                        // Cancellation is checked before each item, so onStop's cancel stops the
                        // loop at the next item rather than mid-item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        boolean itemPlaying = item.isSameAs(currentItem);

                        if (owner.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            // A saved entry whose file is missing, or any saved entry when
                            // external storage is unavailable, is marked not downloaded.
                            if (cacheItem.saved) {
                                boolean validCache = false;

                                if (haveExternalStorage) {
                                    if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(path);

                                        validCache = cacheFile.exists();
                                    }
                                }

                                if (!validCache) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    cacheUiChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean validCache = false;

                                if (haveExternalStorage) {
                                    if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(path);

                                        validCache = cacheFile.exists();
                                    }
                                }

                                if (validCache) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }

                                cacheUiChanged = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // Queued downloads start only when StorageUtils.isQueuedDownloadAllowed()
                            // holds, and never for live sources.
                            if (queuedDownloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    owner.audioCacheService.downloadIfNeeded(item.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isPlayingThisPlaylist || !itemPlaying)) {
                                owner.audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                cacheUiChanged = true;
                            }
                        }

                        // The playing track's entry is then set from the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused, e.g. a streamed track that
                        // is playing ends as STREAMING.
                        if (isPlayingThisPlaylist && itemPlaying) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheStatus.STREAMING);
                                }
                                else {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                cacheUiChanged = true;
                            }
                            else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(uri, CacheItem.CacheStatus.PAUSED);
                                cacheUiChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the file checks run; queued downloads and play
                    // states are left alone.
                    final int N = owner.playlist.size();

                    for (int i = 0; i < N; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;

                        if (owner.audioCacheService.isInCache(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                            if (cacheItem.saved) {
                                boolean validCache = false;

                                if (haveExternalStorage) {
                                    if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(path);

                                        validCache = cacheFile.exists();
                                    }
                                }

                                if (!validCache) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    cacheUiChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean validCache = false;

                                if (haveExternalStorage) {
                                    if (owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                        File cacheFile = new File(path);

                                        validCache = cacheFile.exists();
                                    }
                                }

                                if (validCache) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                }
                                cacheUiChanged = true;

                            }
                        }
                    }
                }

                return cacheUiChanged;

            }

            return false;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheUiChanged = (Boolean) result;

            // Redraws every row only for a completed run that changed something.
            if (!isCancelled() && cacheUiChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Request code 50 returns from the system settings screen opened by
     * requestWriteSettingsPermission. If writing settings is now allowed, the parked request is
     * retried through the storage-permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android 6.0 no special permission exists, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is counted as telephony being present; only PHONE_TYPE_NONE
     * reports no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (tm == null) {
            return true;
        }

        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * Only MEDIA_MOUNTED passes, so read-only or absent storage both count as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String sdStatus = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(sdStatus);
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int resID;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resID);
    }

    /**
     * Marks the spinner as wanted; if the refresh item exists it shows the progress view at once
     * and clears the mark. Otherwise the mark stays so onCreateOptionsMenu starts the spinner once
     * the item exists.
     */
    private void startRefreshSpinner() {
        progressRunning = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            progressRunning = false;
        }
    }

    /**
     * Clears the mark too, so a spinner stopped before the menu exists is not started later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }

        progressRunning = false;
    }

    /**
     * Rebuilds the controls from the service. The seek bar is looked up on every call because
     * onStop clears it. When the service is absent or on another playlist everything is reset to
     * the idle no-track state; otherwise max, position, times and title come from the service and
     * a seek listener is installed.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service title is fetched only when no title view is cached, no title was
                // set, or the title is the no-track text, so a title set by a broadcast is not
                // overwritten.
                if (trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int pos = audioService.getPosition();

                // -1 from the service is shown as position zero and "0:00"; the same rule applies
                // to the duration below.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.formatTime(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int dur = audioService.getDuration();

                if (dur != -1) {
                    setTotalTime(TimeFormat.formatTime(dur));
                }
                else {
                    setTotalTime("0:00");
                }

                // The progress loop starts only while playing; progressUpdater keeps itself going
                // from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only touches by the user act: the service seeks only when it is on this
                    // playlist, but the time label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormat.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Dispatches the control bar buttons by view id. Prev and next go to the service when it plays
     * this playlist and otherwise just move the selection locally. Shuffle toggles between its two
     * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play does nothing until the service is bound; it hands over this playlist first
                // so the index refers to the right list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index defaults to 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", index);
                    playIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audioplayer_1586518118_9ffe18f4bd");

                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(prevIntent);
                }
                else if (playlist != null) {
                    // When nothing of this playlist is playing, the current index moves locally
                    // and the rows are redrawn without starting playback.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Creates the adapter on first call and otherwise swaps its playlist, then restores the saved
     * scroll position. Pending autoplay only starts when the service is preparing or is paused on
     * another playlist; autoplay is still cleared either way, and refreshPending is left untouched
     * when neither is pending.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

            if (autoPlayTrackIndex >= 0) {
                // Example: a service paused on a different playlist plus autoplay index 2 starts
                // track 2 here; a service already playing leaves playback alone but the index is
                // still consumed.
                if (audioService.isPreparing() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (refreshPending) {
                if (audioService.isPreparing() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Seeds the PlaylistManager's current playlist with an empty builder carrying the name, modes
     * and this class, then asks it to expand the track resources and save the result. The spinner
     * runs until an EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // The same name is set in onCreate and used as the fallback asset folder in
        // onPrepareDialog; all three must match.
        builder.name = "Audioplayer_1586518118_9ffe18f4bd/playlist_8";
        builder.type = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1586518118_9ffe18f4bd_track_files);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1586518118_9ffe18f4bd_track_titles);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1586518118_9ffe18f4bd_track_descriptions);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1586518118_9ffe18f4bd_track_types);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Audioplayer_1586518118_9ffe18f4bd_playlist.json");
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shuffle and repeat modes are stored in this file under "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("philosophy.quotes.dubapps.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, defaulting to OFF when the key is absent; the playlist, service
     * and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readStoredRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value first with SEQUENTIAL as the key default, then
     * playlist, service and SEQUENTIAL when preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Modes are written with name(), so they read back with valueOf; a stored string that names no
     * constant would throw here.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();

        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readStoredShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();

        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Uses the activity-private preferences, unlike the shared audio file, and scrolls to
     * "listIndex", defaulting to the top.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();

                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", pos);

                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.state.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * The one test most UI updates use: both sides present and the service's playlist is the same
     * playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Publishes this playlist as the manager's current one before starting SAVE, so the manager
     * writes this object to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.action.SAVE", null, this, Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.class);

        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", "Audioplayer_1586518118_9ffe18f4bd_playlist.json");
        Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Long-press menu entries carry the row index as item id and the action as group id; groups 1
     * to 4 and 6 match what onEpisodeContextMenu adds. Unknown groups and id -1 go to the
     * superclass; known groups return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            pendingItem = audioItem;
                            // Showing dialog 3 triggers onPrepareDialog, which starts the resolver
                            // for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Ringtone, notification and alarm first need settings-write permission and
                    // then storage permission; without the first, the request is parked and the
                    // system screen opened.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String nowPlayingText = formatNowPlaying(audioItem);

                                // An empty text falls back to listening to the podcast name.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ResourceLookup.getPodcastName(this, titleResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Downloading with autoplay: a PendingIntent to AudioService plays the row
                        // once the file is cached, carrying the index, playlist id, manager prefix
                        // and title. It also embeds a pending playlist-load intent so the service
                        // can reload this playlist.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", index);
                            playIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("philosophy.quotes.dubapps.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.createLoadIntent(this, "Audioplayer_1586518118_9ffe18f4bd_playlist.json");
                            // Separate request codes keep the two PendingIntents from matching
                            // each other.
                            PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                            playIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);

                            PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (intent != null) {
                                // A bound cache service takes the request directly; otherwise
                                // AudioCacheService is started with an explicit DOWNLOAD intent
                                // carrying the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, intent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT", intent);

                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audioplayer_1586518118_9ffe18f4bd");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 18: // Clear progress
                    if (audioService != null && playlist != null) {
                        boolean needRedraw = false;

                        // When the row is the service's current track of this playlist the player
                        // also seeks to zero; otherwise only the stored cache progress is reset,
                        // which needs a bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            needRedraw = true;
                            audioService.playerType = 0;
                            audioService.setActive(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            needRedraw = true;
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }

                        if (needRedraw) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 15: // Play
                case 14: // Play
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audioplayer_1586518118_9ffe18f4bd");
                    break;

                case 16: // Pause
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        // Pause and stop act only on the row the service is currently on; other
                        // rows are ignored.
                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setActive(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                        if (isPlayingThisPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setActive(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;

                case 12: // Download save to cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Plain download without autoplay, with the same bound-or-intent fallback
                        // as group 11; live sources and non-downloadable items are skipped.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfNeeded(audioItem.uri, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel Download
                    // Cancel needs a bound cache service; there is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 19: // Delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the controls stub is inflated before any control is looked up, saved state is
     * restored before the load decision, and theme colours come last once all views exist. If the
     * PlaylistManager is idle the playlist is loaded (expandable) or built from resources (not
     * expandable); if it is busy, only flags are set and the playlist arrives later by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1586518118_9ffe18f4bd_activity_title);

        // The controls live in a ViewStub, so play, pause and the other buttons exist only after
        // it is inflated.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated view keep the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check here and in
        // several other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleResId == -1) {
            titleResId = ResourceLookup.getTitleResId(this);
        }

        boolean pendingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");

            if (trackTitle != null) {
                // The title is restored into the view immediately; the service refresh later keeps
                // it unless it is the no-track text.
                setTrackTitle(trackTitle);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();

        if (startIntent != null) {
            // -1 when the extra is absent; a real index is started once playlist and service are
            // ready.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        if (!Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586518118_9ffe18f4bd_track_types, R.array.Audioplayer_1586518118_9ffe18f4bd_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A track-info dialog that was showing or loading forces a fresh load with max age
                // 0; otherwise a saved playlist up to one day old is accepted (86400000 ms = 24 ×
                // 60 × 60 × 1000).
                long maxAge = showingTrackInfo || pendingTrackInfo ? 0 : 86400000L;

                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Audioplayer_1586518118_9ffe18f4bd/playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audioplayer_1586518118_9ffe18f4bd_track_files, R.array.Audioplayer_1586518118_9ffe18f4bd_track_titles, R.array.Audioplayer_1586518118_9ffe18f4bd_track_descriptions, R.array.Audioplayer_1586518118_9ffe18f4bd_track_types);
                resourceBuilder.type = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                // A non-expandable playlist is built here synchronously and shown at once, without
                // the PlaylistManager.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, the flags are recomputed; after
            // recreation they were already restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1586518118_9ffe18f4bd_track_types, R.array.Audioplayer_1586518118_9ffe18f4bd_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Reattaches the spinner to an expansion still running from before, e.g. after
            // rotation.
            if (Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(0xffffffff);
    }

    /**
     * Dialog 2 is the track-info sheet; its view is kept in trackInfoView so onPrepareDialog can
     * fill it each time it is shown. Dialog 3 is an indeterminate progress dialog shown during the
     * lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);

                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the resolver and drops the
                        // pending item so no info dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays only when shareVisible is set and is then pinned to the toolbar; refresh stays
     * only when needRefreshAction is set, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                startRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any track-info lookup so its callback does not post dialogs after destruction, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share prefers the service's track title plus uri, then the playlist's current item, then the
     * podcast name. Shuffle items return false so the superclass still sees them, and repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    // The no-track placeholder is not shared as a title, though the uri may still
                    // be appended.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        final AudioItem audioItem = playlist.getCurrentItem();

                        nowPlayingText = formatNowPlaying(audioItem);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ResourceLookup.getPodcastName(this, titleResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audioplayer_1586518118_9ffe18f4bd");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the scroll position here lets restoreListPosition return to it after a refresh or
     * reload.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, the metadata text, description)
     * shows its heading, divider and text together when non-empty and hides all three otherwise.
     * For dialog 3 it starts the resolver matching the item: MediaResolver for live sources,
     * AssetResolver for packaged files, StreamResolver for other remote files.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the dialog is no longer wanted or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (title != null) {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            {
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
            }

            {
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
            }

            {
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
            }

            {
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
            }

            {
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // before that would be clamped to the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Copied into a final local so the listeners keep this item even if pendingItem
            // changes before the result arrives.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // A live uri equal to lastBad7Html skips the network lookup and shows the info
                    // with unknown metadata at once.
                    if (isNotLastBad7Html(item.uri)) {
                        pendingItem = item;

                        MediaResolver.MediaListener listener = new MediaResolver.MediaListener() {
                            @Override
                            public void onResult(String uri, PlaybackResult metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };

                        trackInfoTask = new MediaResolver(listener);
                        trackInfoTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, PlaybackResult.unknown());
                    }
                }
                else {
                    pendingItem = item;

                    MediaResolver.MediaListener listener = new MediaResolver.MediaListener() {
                        @Override
                        public void onResult(String uri, PlaybackResult metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };

                    if (item.isAsset()) {
                        AssetResolver task = new AssetResolver(listener);

                        trackInfoTask = task;

                        try {
                            String filename = item.uri;
                            // The playlist's folder is its name; after a recreation the list may
                            // still be loading, so the name is taken as every builder here sets it.
                            String folder = playlist != null ? playlist.folder : "Audioplayer_1586518118_9ffe18f4bd/playlist_8";

                            // Local items are read from the assets, under the playlist folder when
                            // one is set. For folder "audio" and uri "a.mp3" the file opened is
                            // "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // The descriptor is opened here, then handed to the task.
                            final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);

                            task.execute(assetFileDescriptor);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackTitle(getString(R.string.error_could_not_get_selected_item));
                                    }
                                });
                            }
                        }
                    }
                    else {
                        StreamResolver task = new StreamResolver(listener);

                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Without an item there is nothing to resolve: the progress dialog is closed, an
                // error title shown and the failure logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            setTrackTitle(getString(R.string.error_could_not_get_selected_item));
                        }
                    });
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes, so the menu
     * reflects changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                shuffleMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                repeatMenuItem = subMenu.findItem(itemId);

                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission and carry the ringtone kind, while
     * the row comes from pendingItemIndex. A denied or empty result does nothing, and the parked
     * request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status re-expands, a SAVED
     * status loads a file up to one day old, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being carried over a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is taken from the live view only while
     * the info dialog is showing; otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView.findViewById(R.id.scrollview);

            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", trackTitle);
    }

    /**
     * Binds AudioService with a START intent unless bound or already binding, and registers each
     * receiver once, guarded by its null check. The immediate refresh shows the idle state until
     * onServiceConnected refreshes again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("philosophy.quotes.dubapps.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("philosophy.quotes.dubapps.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("philosophy.quotes.dubapps.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("philosophy.quotes.dubapps.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("philosophy.quotes.dubapps.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistManagerFilter.addAction("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds and unregisters. Cached title and seek bar views are dropped so the next
     * refresh looks them up again, and the spinner is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch other than 0xffffffff colours the controls bar; the body text colour is always
     * passed to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        if (color != 0xffffffff) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Builds the long-press menu for a valid row: the item id is the row index and the group id
     * the action that onContextItemSelected switches on. Track info is offered only when the item
     * exists, and the ringtone entry also needs telephony.
     */
    @Override
    public void onEpisodeContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1586518118_9ffe18f4bd_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the R.array.activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The audio_main layout must provide the music_controls stub and the recycler that onCreate
     * relies on.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
