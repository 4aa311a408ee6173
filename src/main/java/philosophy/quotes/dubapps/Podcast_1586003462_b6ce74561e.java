/*
 * Shows a podcast episode list and routes playback, download, sharing and ringtone requests to
 * background services. onCreate either builds the playlist from four resource arrays or asks the
 * playlist manager service to load or expand it. PlaylistManagerReceiver takes the broadcast
 * result, hands it to the audio service and redraws the list. onStart binds the audio and cache
 * services and registers four receivers, and onStop saves state and undoes both steps. Each row
 * menu entry carries the playlist position as item ID and the action as group ID, and
 * onContextItemSelected reads both back. CacheSyncTask brings cache states in line with disk and
 * player in the background.
 */
package philosophy.quotes.dubapps;

import android.Manifest;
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The adapter callbacks land here: a tap on a row opens that episode's screen through
 * onEpisodeOpen, and a long press builds the row's menu through onEpisodeContextMenu, whose
 * choices come back in onContextItemSelected.
 */
public class Podcast_1586003462_b6ce74561e extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.AdapterClickListener,
        PlaylistAdapter.AdapterContextListener {

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go to showDialog and removeDialog: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it on every show. Showing DIALOG_GETTING_TRACK_INFO is what starts the
     * metadata lookup, which ends by replacing it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int PERMISSION_REQUEST_FOR_SET_RINGTONE = 1;
    /**
     * These codes serve three roles: the type argument of setRingtoneWithPermission, the request
     * code of the storage permission request matched in onRequestPermissionsResult, and the group
     * ID of ringtone entries in onContextItemSelected. They must therefore stay apart from the
     * MENU_ group values, which start at 4.
     */
    private static final int PERMISSION_REQUEST_FOR_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_FOR_SET_ALARM = 3;
    /**
     * onActivityResult matches this code when the system write-settings screen returns, then
     * retries the ringtone request held in permissionRequestCode and permissionTrackIndex.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Ringtone types passed to SetRingtoneService
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    /**
     * Sent as the RINGTONE_TYPE extra to SetRingtoneService. The alarm type is 4 while its
     * permission code is 3, so the two switch statements translate one into the other rather than
     * passing the code through.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    // Context menu groups
    private static final int MENU_SHARE = 4;
    /**
     * The group ID picks the action in onContextItemSelected and the item ID holds the row
     * position; MENU_TRACK_INFO is checked before the switch, and the share group acts only while
     * showShareAction is set.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_STREAM = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REWIND = 18;
    private static final int MENU_DELETE = 19;

    /**
     * Put into play intents as the PLAYER_TYPE extra and written to audioService.playerType each
     * time this screen hands the service its playlist, so both paths report the same value.
     */
    private static final int PLAYER_TYPE = 2;

    /**
     * The manager reads and writes the playlist under this name; it appears in the load, expand
     * and save requests and in the load PendingIntent embedded in every play intent built by
     * buildPlayIntent.
     */
    private static final String PLAYLIST_FILE_NAME = "Podcast_1586003462_b6ce74561e_playlist.json";
    /**
     * Both names are loaded into the cache service on connect, and again in onStart when the
     * service is still bound: first selectFile with the audio cache, then loadAndMerge with this
     * screen's cache. A LOADED broadcast naming either one starts a cache sync.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast_1586003462_b6ce74561e_cache.dat";
    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It is the age limit sent with load requests
     * from onCreate and onRestart; onCreate sends 0 instead while a track info dialog is being
     * restored.
     */
    private static final long PLAYLIST_MAX_CACHE_AGE_MS = 86400000L;

    /**
     * Static, so shared across instances of this screen. The download entries of the row menu,
     * plain download and download-and-play alike, are added only while it is true.
     */
    private static boolean offlineEnabled;

    /**
     * Static and shared across instances; isParentReachable asks it about this activity with the
     * "material" argument.
     */
    private static final AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Keeps the last swatch color from onToolbarSwatchReady; a swatch of -1 leaves the earlier
     * value in place.
     */
    private int toolbarColor;
    /**
     * -1 until onCreate fills it from ResourceLookup.getTitleResId: the title resource that names
     * the podcast in the fallback share text.
     */
    int titleResId = -1;

    // Permission request state
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode, holds a ringtone request while an asynchronous
     * permission dialog or the system settings screen is open. -1 in either means nothing is
     * pending; the refusal, cancel and completion paths reset both.
     */
    private int permissionTrackIndex = -1;

    // Activity and service
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; it is null until the
     * first bind completes, so uses check it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * cacheServiceBound follows the connection callbacks and cacheServiceStarted marks a
     * start-and-bind already issued. onStart checks both so it does not start and bind twice while
     * a bind is still in flight, and onStop clears both.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * Each receiver is created and registered in onStart when null, then unregistered and nulled
     * in onStop, so null means not registered.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Replaced as a whole rather than edited: built from resources in onCreate, swapped for the
     * service's own instance on connect when both name the same playlist, or replaced by the
     * manager's result in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    // Player state
    private String statusText;
    /**
     * True when the resource track types need the manager to expand the playlist. It decides
     * between loading through the manager and building from resources, gates saving in onStop and
     * reloading in onRestart, and survives recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean retainedInstance;
    /**
     * When true and no autoPlayTrack is pending, refreshList or the audio connection starts track
     * 0; onCreate sets it false.
     */
    private boolean resumePending;

    // UI
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu
    private MenuItem refreshMenuItem;

    /**
     * Looked up lazily by setStatusText; nulling it forces a new findViewById on the next status
     * update.
     */
    private TextView titleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // Control state
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    // Menus
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * showShareAction controls the Share entry of row menus and its handling; shareMenuEnabled
     * decides in onCreateOptionsMenu whether the toolbar share item stays.
     */
    private boolean showShareAction = false;
    private boolean shareMenuEnabled = false;

    // Animation
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh menu item is kept; set when the playlist is expandable and saved
     * as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    private boolean timeVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it run there;
     * showTrackInfo and onPrepareDialog use it for dialog changes.
     */
    private final Handler handler = new Handler();

    /**
     * Captured from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // Dialogs
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when the info dialog is created; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    // Dialog state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; onPrepareDialog
     * fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The item whose details are being fetched. onSaveInstanceState saves it as
     * "GettingTrackInfo", and onCreate treats a restored non-null value as an open info dialog.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackTask pendingTask;
    /**
     * Volatile, so a value written on one thread is seen by others. isNotLastBad7Html compares
     * item URIs against it, and it is kept across recreation as "LastBad7Html".
     */
    volatile String lastBad7Html;

    // Autoplay
    private int autoPlayTrack = -1;

    /** Handles play intents */
    static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist,
                                                final int trackIndex, final String trackTitle, final int requestCode) {
        // With flags of 0, an existing PendingIntent with the same request code and an equal
        // intent is returned as it is. Intent equality ignores extras, so the request code is what
        // keeps one track's PendingIntent apart from another's.
        Intent intent = buildPlayIntent(context, playlist, trackIndex, trackTitle);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    private static Intent buildPlayIntent(final Context context, final Playlist playlist,
                                          final int trackIndex, final String trackTitle) {
        // Aims the PLAY action at AudioService; the extras tell it which track to play, which
        // player type asked, which playlist and which manager action prefix to use.
        Intent intent = new Intent("philosophy.quotes.dubapps.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", PLAYER_TYPE);
        // With no playlist the id extra is left out instead of being sent.
        if (playlist != null) {
            intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast_1586003462_b6ce74561e_PlaylistManager.getActionPrefix());
        // A null or empty title is left out rather than sent.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("philosophy.quotes.dubapps.extra.TITLE", trackTitle);
        }

        // Wraps a manager load request for the same playlist file so the audio service can fire
        // it; each call asks RequestCodes.next() for the request code of this PendingIntent.
        Intent loadIntent = Podcast_1586003462_b6ce74561e_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE_NAME);
        intent.putExtra("philosophy.quotes.dubapps.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));

        return intent;
    }

    /**
     * Builds the text shared for an item: a non-empty title with any of album, artist and date in
     * parentheses, then a space and the URI; without a title, just the URI. For title T, artist R
     * and no album or date, the result is listening_to applied to "T (R) " followed by the URI. A
     * null item gives listening_to with an empty argument.
     */
    private String describeItem(final AudioItem item) {
        String trackDesc = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String date = item.pubDate;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                // Parentheses are added only when at least one detail exists; the first present
                // detail is written bare and each later one after ", ".
                if (hasAlbum || hasArtist || hasDate) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasDate) {
                            // The date string is parsed and rendered as an abbreviated date in the
                            // device locale, with no time shown.
                            Date trackDate = DateParser.parse(date);
                            details += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtist) {
                            details += artist;

                            if (hasDate) {
                                Date trackDate = DateParser.parse(date);
                                details += ", " + DateUtils.formatDateTime(this, trackDate.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasDate) {
                            Date trackDate = DateParser.parse(date);
                            details += DateUtils.formatDateTime(this, trackDate.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }

                    title = details + ")";
                }

                // Title and URI are joined with one space.
                trackDesc = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }

        // The description fills the placeholder of the listening_to string resource.
        return getString(R.string.listening_to, trackDesc);
    }

    /** Sets the selected track as the default ringtone, alarm sound, or notification sound. */
    private void setRingtoneWithPermission(final int type, final int itemIndex) {
        // Recorded before any dialog appears, because the permission result and the rationale
        // listeners arrive later and read these fields rather than the arguments.
        permissionRequestCode = type;
        permissionTrackIndex = itemIndex;

        // Only the storage permission is checked here; the caller settled write-settings access
        // through canWriteSettings first.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is requested
                // once the user has accepted it.
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passes the stored field, not type, as request code;
                                // onRequestPermissionsResult uses it to pick the ringtone type,
                                // and permissionTrackIndex to pick the track.
                                ActivityCompat.requestPermissions(Podcast_1586003462_b6ce74561e.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                // Any button other than OK counts as a refusal and drops the
                                // pending request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                // With these three listeners, every way of closing the rationale except OK clears
                // the pending request.
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        yesListener, noListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Podcast_1586003462_b6ce74561e.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We have permission to write external storage, set the ringtone...
            switch (type) {
                // Maps permission codes to ringtone types: 1 to 1, 2 to 2, and 3 to 4; any other
                // code does nothing but still clears the pending state below.
                case PERMISSION_REQUEST_FOR_SET_RINGTONE:
                    setAsRingtone(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_FOR_SET_NOTIFICATION:
                    setAsRingtone(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_FOR_SET_ALARM:
                    setAsRingtone(itemIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the requested permission state
            permissionRequestCode = -1;
            // The request finished synchronously, so the pending fields are cleared at once.
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the playlist file with the given age limit. The outcome comes back
     * as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the playlist instead.
     */
    private void refreshPlaylist(final long maxAgeMs) {
        Intent intent = new Intent("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.action.LOAD",
                null, this, Podcast_1586003462_b6ce74561e_PlaylistManager.class);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * OK runs yesListener, Cancel runs noListener, and dismissing by back or an outside touch runs
     * cancelListener; the dialog is shown at once.
     */
    private void showPermissionRationale(final String rationale, final DialogInterface.OnClickListener yesListener,
                                         final DialogInterface.OnClickListener noListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Podcast_1586003462_b6ce74561e.this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, noListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Fills in the track info fields from the given item and metadata and shows the track info dialog. */
    private void showTrackInfo(final AudioItem item, final PlaybackResult metadata) {
        // Cleared first because the lookup is over: onSaveInstanceState saves a non-null
        // pendingItem as a lookup in progress, and onPrepareDialog starts a lookup for whatever
        // pendingItem holds.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posted to the handler so the dialog calls run on the main thread even when a lookup
            // delivers its result elsewhere; removing the progress dialog first lets the info
            // dialog replace it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;

                    // PlaybackResult.unknown() is compared by identity, so only that exact object
                    // counts as no data. With real data, a non-empty description is appended to
                    // the title after a blank line.
                    if (metadata != null && metadata != PlaybackResult.unknown()) {
                        String line = System.getProperty("line.separator");
                        shoutcast = "";

                        if (metadata.getDescription().length() > 0) {
                            trackInfoTitle = item.title + line + line + metadata.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline (any non-zero online value reads as
                        // online), current and unique listeners, peak, maximum, and bitrate, with
                        // separators between the lines but none after the last.
                        shoutcast += (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line;
                        shoutcast += (getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)) + line;
                        shoutcast += (getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)) + line;
                        shoutcast += (getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)) + line;
                        shoutcast += (getString(R.string.metadata_bitrate,
                                metadata.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are reset to empty so onPrepareDialog hides their
                    // sections; only the title, stream details and description are filled here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens at the top; only a restored dialog reuses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label records whether the item's URI differs from
                    // lastBad7Html.
                    Analytics.trackEvent("Podcast", "Show Track Info", isNotLastBad7Html(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies the mode in three places: the service if bound, the local playlist, and the
     * "REPEAT_MODE" preference, written with commit so it is stored before the method returns. A
     * null or empty toastString skips the message.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("philosophy.quotes.dubapps.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            if (toastString != null && toastString.length() > 0) {
                // A single Toast is created and reused, so repeated changes replace the text
                // instead of queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastString);
                    toast.show();
                }
            }
        }
    }

    /**
     * False for a null URI and for the URI held in lastBad7Html. Live streams fetch network info
     * only when this is true.
     */
    private boolean isNotLastBad7Html(final String uri) {
        return (uri != null && !uri.equals(lastBad7Html));
    }

    /**
     * False when the cache service is not bound or the string is null or empty; otherwise the
     * service maps the string to a path and the file's existence on disk decides.
     */
    private boolean cachedFileExists(final String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    private void setStatusText(String text) {
        // The text is kept in statusText even when the view is missing, so onSaveInstanceState can
        // still save it.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /** Requests permission for writing settings, which is required for setting ringtones and alarms. */
    private void requestWriteSettingsPermission(final int permissionType, final int itemIndex) {
        // Stored before the dialog, because the answer arrives in onActivityResult after the
        // settings screen closes and is read from these fields.
        permissionRequestCode = permissionType;
        permissionTrackIndex = itemIndex;

        DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen that lets the user grant write-settings
                        // access; it returns through onActivityResult with
                        // REQUEST_MANAGE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:philosophy.quotes.dubapps"));
                        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionRationale(getString(R.string.write_settings_permission_request),
                yesListener, noListener, cancelListener);
    }

    /** Hands the given playlist to the audio service, keeping the service's current track where possible. */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Without a bound service or a new playlist nothing happens. A service with no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // If the service's playlist already equals the local one, no index is carried
                // over. If it is some other playlist, the method returns and the service keeps
                // what it has.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when that index still names the service's current
                    // item; otherwise it searches the new list for the current item, first as an
                    // item and then by URI. An index of -1 or one out of range leaves the new
                    // playlist's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so menus built from playlist.state match what the
                // service is doing.
                newPlaylist.state = audioService.getPlaybackState();
            }
            // Reached when the service is bound and either has no playlist or holds one the new
            // list matches.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    private void playTrack(final int trackIndex) {
        // The index is set before the playlist is handed to the service, so the service sees the
        // chosen track as current.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, and nothing is played unless both the item and the
        // service exist; only the index change above remains then.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setActive(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1586003462_b6ce74561e.this, audioService.getClass());

            intent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX", trackIndex);

            if (audioCacheService != null) {
                // A saved cache position of 0 or more resumes playback there; a negative value
                // starts from the beginning.
                int position = audioCacheService.getProgress(item.uri);
                if (position >= 0) {
                    intent.putExtra("philosophy.quotes.dubapps.extra.SEEK_TO", position);
                }
            }

            // The service is started, not only bound, so it keeps running after onStop unbinds.
            startService(intent);

            // Force the status text to be updated.
            titleView = null;

            // When not bound yet, binding here lets audioConnection pick up the service reference
            // and handle any pending autoplay.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /** Prepares to set the selected track as the default ringtone, alarm sound, or notification sound. */
    private void setAsRingtone(final int itemIndex, final int type) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live item, and a
        // phone radio for the ringtone type only. Each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneRadio() && type == RINGTONE_TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, its folder and the type go to SetRingtoneService, which reports
                    // back with a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("philosophy.quotes.dubapps.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("philosophy.quotes.dubapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("philosophy.quotes.dubapps.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the ringtone types 1, 2 and 4; passing a permission code such as 3 throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(final int type) {
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns OFF whatever the current mode is, so each playlist delivered by the manager gets
     * repeat OFF, and the repeat indicator's switch takes its OFF branch.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Yields "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The EXPAND request names the four resource arrays that describe the tracks and asks the
        // manager to save after expanding. The template playlist goes to the manager through
        // setCurrentPlaylist first, and the receiver reads the result back with
        // getCurrentPlaylist.
        Intent intent = new Intent("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1586003462_b6ce74561e_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast_1586003462_b6ce74561e.this);
        builder.name = "Podcast_1586003462_b6ce74561e/podcast_playlist_6";
        builder.type = Playlist.ExpandMode.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.className = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e_Episode";

        Podcast_1586003462_b6ce74561e_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1586003462_b6ce74561e_track_files);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1586003462_b6ce74561e_track_titles);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1586003462_b6ce74561e_track_descriptions);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1586003462_b6ce74561e_track_types);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner starts now and stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use with this activity as
     * both click and context listener, then restores the saved scroll position and handles a
     * pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Later calls keep the adapter and only swap its playlist and, when the cache service is
        // bound, its cache API.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1586003462_b6ce74561e));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (audioCacheService != null) {
                    adapter.setCacheApi(audioCacheService);
                }
            }
        }

        restoreListPosition();

        // Autoplay waits until both playlist and service exist; if the service has not connected
        // yet, audioConnection handles it instead.
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is preparing, or paused on another playlist; either
                // way the request is consumed. For example, autoPlayTrack 2 while the service is
                // playing this same playlist plays nothing and resets to -1.
                if (audioService.isPreparing() || (audioService.isPaused() && !playingSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (resumePending) {
                boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !playingSame)) {
                    playTrack(0);
                }

            } else {
                // With nothing pending it returns before touching resumePending.
                return;
            }

            resumePending = false;
        }
    }

    /**
     * Returns SEQUENTIAL; every playlist built here or delivered by the manager gets that mode,
     * and the shuffle indicator compares against it.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    private void restoreListPosition() {
        // Reads the row index that savePlayerState wrote; with none saved it scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Writes the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state name and current index into this activity's preferences. Runs on each pause and before
     * a refresh.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as the local one; prev and
     * next use it, and AudioServiceReceiver ignores every broadcast while it is false.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API level M no grant is needed, so the answer is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /** Starts a background pass that brings the cache states of the playlist items up to date. */
    private void startCacheSync() {
        // Each call starts a new task and overwrites the field, so onStop cancels only the latest
        // one. AsyncTask.execute uses the platform's default serial executor, so tasks started
        // close together run one after another.
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing telephony manager counts as having a radio; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void startRefreshAnimation() {
        // When the menu item exists, the spinner layout replaces its view; otherwise the request
        // is parked in refreshAnimating until onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // The menu is not ready yet; start the animation once it is.
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Clears the spinner and any parked request, so a later menu inflation does not
            // restart it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    /** Saves the playlist changes */
    private void savePlaylist() {
        // Hands the current playlist to the manager through setCurrentPlaylist and asks it to save
        // under PLAYLIST_FILE_NAME; the manager answers with PLAYLIST_SAVED.
        Intent intent = new Intent("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.action.SAVE",
                null, this, Podcast_1586003462_b6ce74561e_PlaylistManager.class);
        intent.putExtra("philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Podcast_1586003462_b6ce74561e_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onEpisodeOpen(int position) {
        // Negative positions, such as -1 from a row without a position, are ignored.
        if ( position < 0) return;

        // The episode screen receives the index as "TRACK_INDEX" and the playlist through the
        // manager's setCurrentPlaylist; CLEAR_TOP closes any screens above an episode screen
        // already in the task. The launch is handed to AdLoader.loadInterstitial inside a
        // DelayedStart.
        Intent intent = new Intent(this,
                Podcast_1586003462_b6ce74561e_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1586003462_b6ce74561e_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.loadInterstitial(this, new DelayedStart(this, intent));
    }

    @Override
    public final void onEpisodeContextMenu(final ContextMenu menu, final int position) {
        // Only valid positions get a menu; each entry's item ID is the position and its group ID
        // the action.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (audioCacheService != null) {
                // Cache-driven entries apply to downloadable, non-live items not yet downloaded.
                // Everything else, including live streams and downloaded files, gets the playback
                // entries of the else branch.
                if (item != null && item.isDownloadable() && !item.source.isLive() && !audioCacheService.isDownloaded(item.uri)) {
                    if (offlineEnabled) {
                        CacheItem.CacheStatus state;
                        boolean canDownload;
                        // Download is offered only when the item is not queued, downloading,
                        // downloaded or playing; Download and Play also needs it not to be
                        // streaming.
                        if (audioCacheService != null && (state = audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && state != CacheItem.CacheStatus.DOWNLOADING && state != CacheItem.CacheStatus.DOWNLOADED
                                && state != CacheItem.CacheStatus.PLAYING) {
                            canDownload = true;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamState;
                    boolean canStream;
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing. Worked case: a downloadable episode in state NONE
                    // that is not the current track, with offline downloads off, gets Stream and,
                    // if a position was saved, Rewind.
                    if (audioCacheService != null && (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamState != CacheItem.CacheStatus.DOWNLOADING && streamState != CacheItem.CacheStatus.DOWNLOADED
                            && streamState != CacheItem.CacheStatus.PLAYING) {
                        canStream = true;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // This track counts as playing only when the service holds the same playlist
                    // and its current index equals this row.
                    boolean playingThisTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (playingThisTrack && audioService.isPlaying()) {
                        menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }

                    // Stop needs the track playing or paused; Rewind then depends on the service's
                    // live position, while for any other row it depends on the progress saved in
                    // the cache.
                    if (playingThisTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    boolean playingThisTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    // This branch reads playlist.state, which syncServicePlaylist copies from the
                    // service, instead of asking the service.
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this row is the one playing, so a preparing current
                    // track shows Play next to Pause.
                    if (!playingThisTrack || state != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_PLAY, position, 0, R.string.audio_context_menu_play);
                    }

                    if (playingThisTrack) {
                        if (state == AudioService.PlaybackState.Playing
                                || state == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        // Stop appears for the current row in any state but Stopped.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(item.uri) > 0) {
                            menu.add(MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete appears only for items whose file the cache reports as downloaded.
                    if (item != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (showShareAction) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1586003462_b6ce74561e_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        // A swatch of -1 keeps the previous toolbar color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the write-settings screen is handled here. On return with access granted, the
        // stored request is retried through setRingtoneWithPermission, which then checks storage
        // permission.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Access still missing: the pending request is dropped.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        // super runs for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            // Play hands the local playlist to the service first, so the service plays this list
            // from its current index, or from index 0 when no playlist exists.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Podcast_1586003462_b6ce74561e.this, audioService.getClass());

                intent.putExtra("philosophy.quotes.dubapps.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", PLAYER_TYPE);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586003462_b6ce74561e");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Podcast_1586003462_b6ce74561e.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Podcast_1586003462_b6ce74561e.this, audioService.getClass());
                startService(intent);
            }
        }  else if (id == R.id.prev) {
            // When the service plays this playlist the request goes to the service; otherwise only
            // the local index moves and the list redraws, with no playback started.
            boolean playing = isPlayingCurrentPlaylist();
            if (playing) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Podcast_1586003462_b6ce74561e.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous(); // sets index

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast_1586003462_b6ce74561e.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            boolean playing = isPlayingCurrentPlaylist();
            if (playing) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Podcast_1586003462_b6ce74561e.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Podcast_1586003462_b6ce74561e.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newOrder;
            String message;

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newOrder = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF based on getRepeatMode, with a toast
            // naming the new mode.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /** Handles table row clicks */
    @Override
    public boolean onContextItemSelected( final MenuItem item) {
        final int id = item.getItemId();
        // -1 cannot be a row position, so such items go to the base class.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // The item ID is the playlist position set by onEpisodeContextMenu, and the group ID
        // selects the action.
        int groupId = item.getGroupId();

        // Stores the item and shows the progress dialog; the lookup itself starts in
        // onPrepareDialog, which runs as that dialog is shown.
        if (groupId == MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(id);
                if (infoItem != null) {
                    pendingItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        Intent intent;

        switch (groupId) {
            // For each ringtone action: with write-settings access present, go straight to the
            // storage permission step; otherwise ask for write-settings access first, after which
            // onActivityResult continues with setRingtoneWithPermission.
            case PERMISSION_REQUEST_FOR_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_FOR_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_SET_RINGTONE, id);
                    }
                }
                return true;
            case PERMISSION_REQUEST_FOR_SET_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_FOR_SET_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_SET_NOTIFICATION, id);
                    }
                }
                return true;
            case PERMISSION_REQUEST_FOR_SET_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_FOR_SET_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_SET_ALARM, id);
                    }
                }
                return true;

            case MENU_SHARE:
                if (showShareAction) {
                    String shareText = "";
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(id);
                        if (playlistItem != null) {
                            // An empty description falls back to listening_to with the podcast
                            // name looked up through titleResId.
                            shareText = describeItem(playlistItem);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ResourceLookup.getPodcastName(this, titleResId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;

            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem asset = playlist.getItem(id);
                    if (asset != null && asset.isDownloadable() && !asset.source.isLive()) {
                        // The play PendingIntent lets the download start playback when it
                        // finishes; its request code comes from RequestCodes.next() so it does not
                        // match an earlier one.
                        final int requestID = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, id, asset.title, requestID);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } else {
                            // With the cache service bound the call is direct; otherwise a
                            // DOWNLOAD intent carries the URI, the autoplay flag and the
                            // PendingIntent to a newly started cache service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(asset.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", asset.uri);
                                intent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", true);
                                intent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast_1586003462_b6ce74561e");
                        }
                    }
                }
                return true;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem asset = playlist.getItem(id);
                    if (asset != null && asset.isDownloadable() && !asset.source.isLive()) {
                        // Plain download: the bound service is called directly, otherwise a
                        // DOWNLOAD intent with AUTOPLAY false starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfNeeded(asset.uri, false);
                        } else {
                            intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", asset.uri);
                            intent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case MENU_CANCEL_DOWNLOAD:
                // Cancel needs the bound service; with none, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case MENU_STREAM:
            // Stream and Play share one path; playTrack hands the track to the service and resumes
            // from any saved position.
            case MENU_PLAY:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast_1586003462_b6ce74561e");
                return true;
            case MENU_PAUSE:
                // Pause acts only if this row is the current track of the service's playlist, and
                // marks the service active before sending the action; Stop below follows the same
                // rule.
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

                    if (playingThisTrack) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);

                        intent = new Intent(audioService.getPauseAction(), null, Podcast_1586003462_b6ce74561e.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

                    if (playingThisTrack) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);

                        intent = new Intent(audioService.getStopAction(), null, Podcast_1586003462_b6ce74561e.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case MENU_REWIND:
                // For the current track the player seeks to 0 and the saved progress is reset; for
                // another row only the saved progress is reset. playingThisTrack is then reused as
                // a "something changed" flag so the list redraws.
                if (audioService != null && playlist != null) {
                    boolean playingThisTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));

                    if (playingThisTrack) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        playingThisTrack = true;
                    }

                    if (playingThisTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_DELETE:
                // Deletion goes through the bound service or, when unbound, a DELETE intent; a
                // DELETED broadcast later shows a toast if the URI is in this playlist.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: views and the layout manager exist before saved state is restored, so
        // setStatusText and refreshList find them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1586003462_b6ce74561e_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the value is kept for the share fallbacks.
        if (titleResId == -1) {
            titleResId = ResourceLookup.getTitleResId(this);
        }

        boolean savedShowingInfo = false;

        if (savedInstanceState != null) {
            savedShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup in progress also counts as an open info dialog, which lowers the
            // playlist age limit below to 0.
            if (pendingItem != null) {
                savedShowingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle the activity intent
        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is missing, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // When the manager is idle, an expandable playlist is requested with the one-day age
        // limit, or with 0 when an info dialog is coming back; otherwise the playlist is built at
        // once from the four resource arrays and shown.
        if (!Podcast_1586003462_b6ce74561e_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1586003462_b6ce74561e_track_types, R.array.Podcast_1586003462_b6ce74561e_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                refreshPlaylist((!showingTrackInfo && !savedShowingInfo) ? PLAYLIST_MAX_CACHE_AGE_MS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Podcast_1586003462_b6ce74561e.this);
                builder.name = "Podcast_1586003462_b6ce74561e/podcast_playlist_6";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Podcast_1586003462_b6ce74561e_track_files,
                        R.array.Podcast_1586003462_b6ce74561e_track_titles,
                        R.array.Podcast_1586003462_b6ce74561e_track_descriptions,
                        R.array.Podcast_1586003462_b6ce74561e_track_types);
                resourceBuilder.type = Playlist.ExpandMode.MANUAL;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.className = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e_Episode";
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the playlist. Expandability is
            // recomputed only on a fresh start, since a restored state already brought it back,
            // and the spinner resumes if an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1586003462_b6ce74561e_track_types, R.array.Podcast_1586003462_b6ce74561e_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Podcast_1586003462_b6ce74561e_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read once from the default display.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: the Activity creates each once and keeps it until removeDialog, and
        // onPrepareDialog refreshes it before every show.
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Either closing path clears showingTrackInfo, so a later
                                // recreation does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog stops the lookup and clears the pending fields so
                // it is not restarted after recreation; with no task running, the dialog just
                // closes.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( final Menu menu) {
        // The toolbar share item is kept and pinned only when shareMenuEnabled. The refresh item
        // is kept only when needsRefresh, and a spinner parked before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels any running lookup and drops the service reference; unbinding and receivers were
        // already handled in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that build an intent start it after the switch; handled false hands the item to
        // the base class.
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen only when the service plays this playlist and a current
                // index exists; the break skips the toast below.
                if (playlist != null && audioService != null) {
                    boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (playingCurrent && currentTrack != -1) {
                        intent = new Intent(this, Podcast_1586003462_b6ce74561e_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1586003462_b6ce74561e_PlaylistManager.setCurrentPlaylist(playlist);
                        break;
                    }
                }
                Toast.makeText(Podcast_1586003462_b6ce74561e.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(Podcast_1586003462_b6ce74561e.this, PodcastPreferences.class);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the reloaded list can scroll
                // back to it.
                savePlayerState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast_1586003462_b6ce74561e");
                Analytics.trackEvent("Podcast", "Refresh", null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Prefers the service's current title, skipped when it equals the no_track string,
                // followed by its item URI. Failing that it uses the local current item, and
                // failing that listening_to with the podcast name.
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += playerItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ResourceLookup.getPodcastName(Podcast_1586003462_b6ce74561e.this, titleResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newOrder = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast_1586003462_b6ce74561e.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves list position and playback state on every pause.
        savePlayerState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Refreshes the info dialog's text before each show and, for the progress dialog, starts
        // the lookup.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title_text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title_text != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    title_text.setText((trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, heading, underline and text together, is hidden when its
                // value is empty and shown with the value otherwise. showTrackInfo sets artist,
                // album and year to empty, so those sections are hidden after a fresh lookup.
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistUnderline != null) {
                        artistUnderline.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumUnderline = trackInfoView.findViewById(R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.GONE);
                    }
                    if (album_text != null) {
                        album_text.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumUnderline != null) {
                        albumUnderline.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearUnderline = trackInfoView.findViewById(R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.GONE);
                    }
                    if (year_text != null) {
                        year_text.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearUnderline != null) {
                        yearUnderline.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastUnderline != null) {
                        shoutcastUnderline.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.GONE);
                    }
                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionUnderline != null) {
                        descriptionUnderline.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; before the ScrollView's
                        // child is laid out there is nothing to scroll to.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams fetch network info only for a URI that isNotLastBad7Html accepts.
                // Otherwise the dialog is filled at once with the unknown result.
                if (item.source.isLive()) {
                    if (isNotLastBad7Html(item.uri)) {
                        pendingItem = item;
                        MediaResolver netInfoTask = new MediaResolver(new MediaResolver.MediaListener() {
                            @Override
                            public void onResult(String urlOrPath, PlaybackResult netInfo) {
                                showTrackInfo(item, netInfo);
                            }

                            @Override
                            public void onError() {
                                showTrackInfo(item, PlaybackResult.unknown());
                            }
                        });
                        pendingTask = netInfoTask;
                        netInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, PlaybackResult.unknown());
                    }
                } else {
                    pendingItem = item;
                    MediaResolver.MediaListener callback = new MediaResolver.MediaListener() {
                        @Override
                        public void onResult(String urlOrPath, PlaybackResult netInfo) {
                            showTrackInfo(item, netInfo);
                        }

                        @Override
                        public void onError() {
                            showTrackInfo(item, PlaybackResult.unknown());
                        }
                    };

                    // Assets are opened by a path relative to the playlist's folder, so folder
                    // "audio" and URI "a.mp3" open "audio/a.mp3"; the descriptor goes to
                    // AssetResolver.
                    if (item.isAsset()) {
                        AssetResolver assetTask = new AssetResolver(callback);
                        pendingTask = assetTask;

                        try {
                            String relativePath = item.uri;
                            String path = playlist.folder;
                            if (path != null && !"".equals(path)) {
                                relativePath = path + "/" + relativePath;
                            }
                            // openFd throws FileNotFoundException, an IOException, for compressed
                            // assets, which lands in the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            // On failure the pending fields are cleared and the progress dialog is
                            // removed in a posted runnable, so the removal runs after the current
                            // show has finished.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other non-live item is resolved from its URI by StreamResolver; both
                        // resolvers report to the same callback.
                        StreamResolver resolveTask = new StreamResolver(callback);
                        pendingTask = resolveTask;
                        resolveTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A missing item closes the progress dialog and records an error event.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }

                Analytics.trackEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( final Menu menu) {
        // The "go to current track" item is visible only when the service plays this playlist with
        // a known index; supportInvalidateOptionsMenu after connecting or loading runs this again.
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean playingCurrent = (playlist != null
                    && audioService != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.getCurrentIndex() != -1);

            item.setVisible(playingCurrent);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Each ringtone request code maps to its type. An empty result array, which the platform
        // gives when the request is interrupted, counts as a refusal, and a refusal does nothing
        // besides clearing state.
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_FOR_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_FOR_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                // Codes this screen did not issue go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the requested permission state
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded: an EXPANDED status expands again, SAVED reloads
        // with the one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Podcast_1586003462_b6ce74561e_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(PLAYLIST_MAX_CACHE_AGE_MS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance handed over state for a configuration change; onPause clears it
        // again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState( final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is written only while a lookup is running, so a restored null means none.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // These keys match the ones read back in onCreate.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rereads the play mode preference each time the screen becomes visible.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound, not started, with the START action; playTrack starts it when
        // playback begins.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent = new Intent("philosophy.quotes.dubapps.audio.action.START", null, this, AudioService.class);

            intent.putExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound with BIND_IMPORTANT. When it is still bound, its
        // cache files are only selected and merged again.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            Intent intent = new Intent("philosophy.quotes.dubapps.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);

            startService(intent);
            bindService(intent, audioCacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);
        }

        // Each receiver is registered on the local broadcast manager only while its field is null,
        // and onStop unregisters and nulls it, so registrations never pile up.
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();

            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("philosophy.quotes.dubapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("philosophy.quotes.dubapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("philosophy.quotes.dubapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("philosophy.quotes.dubapps.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("philosophy.quotes.dubapps.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        // Order matters: the playlist is saved, the sync task cancelled, the audio service
        // unbound, the adapter's cache API dropped, and the cache saved while the reference still
        // exists; only then is the cache service unbound and its field cleared.
        super.onStop();

        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast_1586003462_b6ce74561e_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting serviceStartRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        PlaylistAdapter cacheAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (cacheAdapter != null) {
            cacheAdapter.setCacheApi(null);
        }

        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheServiceBound) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next update looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect the service reference is read from the binder. A service with an empty playlist
     * receives the local one; one with the same playlist replaces the local object, so both share
     * a single instance; one busy with another playlist is left alone.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on, index and state changes made by the service are visible
                    // through playlist directly.
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setActive(true);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                startCacheSync();

                // A pending autoplay or resume is served here when refreshList ran before the
                // service connected.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // Refreshes the options menu, such as the current-track item's visibility.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private final ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The audio cache file is selected before this screen's cache file is merged in; the
            // adapter then gets the service as its cache API, and a sync runs.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.selectFile(AUDIO_CACHE_FILENAME);
            audioCacheService.loadAndMerge(CACHE_FILENAME);

            // A service already playing this playlist is marked active again.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setActive(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(audioCacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The adapter is detached from the cache; audioCacheService keeps its reference until
            // onStop.
            cacheServiceBound = false;
            cacheApi = null;

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    /** Toggles the visibility of the current time text. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each run applies the current flag and then flips it, so a first run with timeVisible
        // false hides the text and the next run shows it.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /** Updates the seek bar and current time once a second while playing. */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from the service is passed to the seek bar as it is and shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself one second later only while playing, so pausing or
                    // stopping ends the loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast_1586003462_b6ce74561e.this.seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"philosophy.quotes.dubapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "philosophy.quotes.dubapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded playlist replaces the local one, a
     * missing saved playlist triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // && binds tighter than ||, so the service is updated when it is bound and either
                // has no playlist or holds the same playlist as the old local one. This is decided
                // before playlist is replaced, because the comparison needs the old list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // Repeat and shuffle are forced to OFF and SEQUENTIAL on each delivered playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1586003462_b6ce74561e_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded playlist is saved here; the expand request asked the manager to
                    // save after expanding, so the EXPANDED branch below does not call
                    // savePlaylist.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                return;
            }

            if ("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode order = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1586003462_b6ce74561e_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
                return;
            }

            if (!"philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.ERROR".equals(action)) {
                // For an ERROR broadcast, PlaylistStatus.valueOf throws IllegalArgumentException
                // if the name matches no constant; only ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("philosophy.quotes.dubapps.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes and file loads redraw the list, deletions of
     * files in this playlist show a toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if (!"philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOf(uri) != -1) {
                        Toast.makeText(Podcast_1586003462_b6ce74561e.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if ("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
                    // Only the two cache files this screen uses trigger a sync and redraw.
                    if (fileName != null && (fileName.equals(AUDIO_CACHE_FILENAME)
                            || fileName.equals(CACHE_FILENAME))) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }

                if (!"philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED".equals(action)
                        && "philosophy.quotes.dubapps.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
                    // An error without a message shows nothing.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast_1586003462_b6ce74561e.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }

            String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
                playlist.indexOf(uri);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist; state changes
     * redraw, position changes update the seek bar and time, and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("philosophy.quotes.dubapps.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("philosophy.quotes.dubapps.extra.STATE");
                intent.getIntExtra("philosophy.quotes.dubapps.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("philosophy.quotes.dubapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position reads as 0.
                    int position = intent.getIntExtra("philosophy.quotes.dubapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.formatTime(position));
                }
                return;
            }

            if ("philosophy.quotes.dubapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }

            if (!"philosophy.quotes.dubapps.broadcast.TRACK_CHANGED".equals(action)
                    && "philosophy.quotes.dubapps.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /** Brings the cache states of the playlist items in line with the files on disk and the player state. */
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once: a broadcast may replace the playlist and onStop clears the
            // services on the main thread while this runs.
            Playlist currentPlaylist = playlist;
            AudioCacheService audioCacheService = Podcast_1586003462_b6ce74561e.this.audioCacheService;
            AudioService audioService = Podcast_1586003462_b6ce74561e.this.audioService;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // canRead guards each file check; canWrite decides whether queued downloads are
                // started.
                boolean canRead = StorageUtils.isExternalStorageAvailable();
                boolean canWrite = StorageUtils.isQueuedDownloadAllowed();
                if (audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the value of isCurrent does not
                    // matter: the stop check below holds regardless, and the current-track update
                    // requires playingThisPlaylist.
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A saved item loses its downloaded flag when storage cannot be
                                // read or its file is gone.
                                if (cacheItem.saved) {
                                    if (!(canRead && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (canRead && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are requested again when queued downloads are
                                // allowed and the track is downloadable and not live.
                                if (canWrite && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.source.isLive()) {
                                        audioCacheService.downloadIfNeeded(track.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    audioCacheService.setState(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left as it is otherwise
                            // without marking a change.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                audioCacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file rules above apply; queued
                    // downloads and playback states are untouched.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = currentPlaylist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (audioCacheService.isInCache(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (canRead && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canRead && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        audioCacheService.setState(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            // The boolean is boxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; the list redraws only when something changed and the task
            // was not cancelled.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
