/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and cancels them from the main thread. onHandleIntent sends each action intent to loadAction,
 * expandAction or saveAction. These read or replace the static currentPlaylist and report each
 * step through setStatus, which mirrors the status into shared preferences for the static is...()
 * queries. Results go out as local broadcasts whose actions start with PREFIX. A CANCEL intent is
 * acted on in onStartCommand before it is passed on to the queue: it sets a flag and cancels the
 * volatile loader and expander that the worker thread may be using. Expanding needs a playlist
 * already loaded or set through setCurrentPlaylist.
 */
package philosophy.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1586518118_9ffe18f4bd_PlaylistManager extends IntentService {

    /**
     * Intent actions matched in onHandleIntent and onStartCommand; the intent must carry one of
     * these exactly or it is ignored.
     */
    private static final String ACTION_LOAD
            = "philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE
            = "philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND
            = "philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.action.EXPAND";

    /**
     * Extra keys shared by request intents and result broadcasts, so a receiver reads
     * EXTRA_FILENAME from a broadcast with the same key the sender used.
     */
    private static final String EXTRA_FILENAME = "philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "philosophy.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "philosophy.quotes.dubapps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID  = "philosophy.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "philosophy.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "philosophy.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "philosophy.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "philosophy.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast action is PREFIX plus one of the short BROADCAST_ACTION names below;
     * getPrefix exposes it so receivers can build matching filters.
     */
    private static final String PREFIX
            = "philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager.";
    /**
     * Single preferences key that setStatus overwrites on each change, so only the latest status
     * is kept.
     */
    private static final String STATUS_KEY = "STATUS";
    private static final String SHARED_PREF_NAME
            = "philosophy.quotes.dubapps.Audioplayer_1586518118_9ffe18f4bd.PlaylistManager";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED
            = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED
            = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED
            = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED
            = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_ERROR
            = "broadcast.ERROR";

    /**
     * Static so the playlist survives this service being destroyed between requests and can be
     * shared with other components through the getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Assigned in onCreate, so the broadcast helpers must not run before the service is created.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
     * main thread read and cancel them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and checked by loadAction and expandAction after their work.
     */
    private volatile boolean cancelled;
    /**
     * The current status. It is also saved to the shared preferences, so that other
     * components can read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1586518118_9ffe18f4bd_PlaylistManager() {

        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1586518118_9ffe18f4bd_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file that accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra
        // onHandleIntent would use a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Loads the playlist from the given file. Returns null if the file is missing, stale,
     * unreadable or the load was cancelled. A non-positive maxAgeMillis accepts any age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a CANCEL or onDestroy on the main thread can
        // reach the running load.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before open() so the age is measured from when the load began, not from
                // after the file was read.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open that has not failed sets no status here; loadAction then sees
                // the cancellation and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis of one day (86,400,000 ms) and a file stamped 25
                    // hours ago, fileAge is 90,000,000, so the status becomes STALE and null is
                    // returned.
                    long fileAge = now - loader.timestamp;
                    // A negative age means the system clock was changed.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist before loadAction broadcasts it,
                    // so the service already holds it when receivers react.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, which lets a missing file
                // report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the last status saved to the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // Defaults to UNKNOWN when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences
                = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // valueOf needs the stored text to be a PlaylistStatus constant name, which holds
            // because saveStatus writes status.name().
            String statusName = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PREFIX + BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PREFIX + BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at the time of sending, so callers set the failing status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Filename and id are added only when known, so receivers must allow either extra to be
        // absent.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the given status under the given key in the shared preferences.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {

        SharedPreferences preferences
                = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());

                // commit() writes synchronously, so once setStatus returns another component
                // calling readStatus sees the new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name is reported the same way as a failed write: ERROR_SAVING and an
        // error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared loader field, which onDestroy checks against the SAVING status so
        // that a write is not cancelled.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }

        try {
            // SAVED and the saved broadcast follow only if write returns without throwing.
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the status and saves it to the shared preferences.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        // Each status change is also persisted, so the static queries below see progress made on
        // the worker thread.
        saveStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * These queries read the persisted status, not the field, so they work from any component
     * without a reference to this service.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load (but not a save) and a running expansion.
     */
    @Override
    public void onDestroy() {
        // A save is left to finish; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private void loadAction(String filename, long maxAgeMillis) {
        // Set before validating the filename so isLoadingOrExpanding reports true for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);

        if (filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        // Returns null both on failure and on cancellation; the check below tells the two apart.
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation overrides whatever status loadPlaylist set, even if a playlist was read.
        if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
        }

        if (playlist != null) {
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PREFIX + BROADCAST_ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The loaded playlist replaces the shared one before the broadcast goes out, so
                // receivers calling getCurrentPlaylist see it.
                Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else {
            // Sent for STALE, NOT_FOUND or ERROR_LOADING; the status extra says which.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PREFIX + BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Handles action EXPAND in the provided background thread with the provided
     * parameters.
     */
    private void expandAction(Intent intent, int filesResId, int titlesResId,
                              int descriptionsResId, int trackTypesResId) {

        // Expansion adds tracks from resource arrays to the playlist currently held, building a
        // new playlist with the same id, title and metadata.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.currentPlaylist;
        if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        String playlistId = playlist.id;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename disables saving even when the save extra is true.
        boolean saveAfterExpanding = !"".equals(filename)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist expanded = null;

        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // Kept in the field so a CANCEL or onDestroy can stop the builder while addTracks
                // runs.
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (expander != null) {
                    // The four arrays are passed to addTracks together in the same order.
                    String[] filenames = resources.getStringArray(filesResId);
                    String[] htmlTitles = resources.getStringArray(titlesResId);
                    String[] htmlDescriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // Metadata is copied from the current playlist so the expanded one keeps it.
                    expander.description = playlist.description;
                    expander.category = playlist.category;
                    expander.language = playlist.language;
                    expander.options = playlist.options;
                    expanded = expander.addTracks(filenames, htmlTitles, htmlDescriptions, trackTypes)
                            .build();
                }
            }
        }

        // Checked before the result is used, so a cancelled build is neither stored nor saved.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
        }

        if (expanded != null) {

            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist before it replaces currentPlaylist and
            // before the broadcast.
            AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PREFIX + BROADCAST_ACTION_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.currentPlaylist = expanded;

                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }

            // Saving runs on this same worker thread, so the status moves on from EXPANDED to
            // SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expanded, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * Handles action Save in the provided background thread with the provided
     * parameters.
     */
    private void saveAction(String filename) {
        // Saves whatever playlist is current; if none is held, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = Audioplayer_1586518118_9ffe18f4bd_PlaylistManager.getCurrentPlaylist();
        savePlaylist(playlist, filename);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, for example when the service is restarted; it is
        // ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the request has no max age, a stored playlist older than one day is treated as
            // stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            loadAction(filename, maxAgeMillis);
        } else if (ACTION_EXPAND.equals(action)) {
            // Missing ids default to 0, so an EXPAND request must supply all four string-array
            // resource ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            expandAction(intent, filesResId, titlesResId, descriptionsResId,
                    trackTypesResId);
        } else if (ACTION_SAVE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            saveAction(filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may be busy, so cancellation takes effect on
        // the running request instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Asks the service to stop; onDestroy then also cancels a pending or running load and
            // expansion.
            stopSelf();
        }

        // The intent is still passed on and queued; onHandleIntent treats CANCEL as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

}
