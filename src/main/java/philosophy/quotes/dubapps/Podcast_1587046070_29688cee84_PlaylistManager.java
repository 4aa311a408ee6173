/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * the intent's action picks the job. Each job moves the status through setStatus, which keeps the
 * value in a field and also writes it to private shared preferences. The static status helpers
 * read it from there through any ContextWrapper, without a reference to the service. Results go
 * out as local broadcasts, and a loaded or expanded playlist is first stored in the static
 * currentPlaylist, which later expand and save jobs read. A CANCEL intent is acted on in
 * onStartCommand on the main thread, which flags the volatile fields that the worker checks before
 * it broadcasts.
 */
package philosophy.quotes.dubapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1587046070_29688cee84_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every broadcast goes through it, so results stay inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and
     * broadcastPlaylistNotLoaded send its name, so they must run after the setStatus that explains
     * them. It is volatile because onDestroy reads it on the main thread while the worker thread
     * writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The PlaylistFile of the latest load or save; each loadPlaylist and savePlaylist call
     * replaces it, and the main thread may flag it cancelled from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistFile storage;
    /**
     * Builder of the latest expand job; null until the first ACTION_EXPAND, and the main thread
     * may cancel it while the worker runs it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand for a CANCEL intent; the load and expand branches check it before
     * broadcasting a result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers through the getter
     * and setter.
     */
    private static Playlist currentPlaylist;

    /** Intent, action, extra and broadcast constants **/
    private static final String PREFS_NAME = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager";
    /**
     * Extras use this shorter prefix, not the one returned by getActionPrefix.
     */
    private static final String EXTRA_PREFIX = "philosophy.quotes.dubapps.PlaylistManager";
    /**
     * Each action and broadcast name is getActionPrefix() followed by "action." or "broadcast."
     * and a suffix.
     */
    private static final String ACTION_LOAD = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.broadcast.ERROR";

    /**
     * Ends with a dot, so appending "broadcast.PLAYLIST_LOADED" gives exactly
     * BROADCAST_PLAYLIST_LOADED.
     */
    public static String getActionPrefix() {
        return "philosophy.quotes.dubapps.Podcast_1587046070_29688cee84.PlaylistManager.";
    }

    /** Intent methods **/
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent aimed at this service; its action selects the branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1587046070_29688cee84_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        // A max age of 0 turns off the age test in loadPlaylist, so a readable file of any age is
        // accepted.
        intent.putExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /** Playlist status methods **/
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it reports the last setStatus even
        // when no service instance is running.
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no STATUS key yet, because no job has run, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Podcast_1587046070_29688cee84_PlaylistManager() {
        super("Podcast_1587046070_29688cee84_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager =  android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A save in progress is not flagged; only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            //Stop PlaylistFile save or load, unless it is currently saving
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the file is touched, so isLoadingOrExpanding is true for
            // callers throughout the load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
            // This one-day default applies only when the extra is absent, and
            // createLoadIntent always sets it.
            final long maxAge = intent.getLongExtra(EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                //Check cancelled status before broadcasting the result
                if (cancelled ||
                        (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Any sign of cancellation wins even when a playlist was read. loadPlaylist
                    // may already have set FRESH and called AudioService.onPlaylistLoaded, and
                    // CANCELLED_LOADING then replaces that status.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // This also makes the playlist current before receivers hear of it.
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else {
                    // The STATUS extra carries the reason left by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            }
            else { //Missing filename
                // broadcastError adds FILENAME only when it is not null, so a null filename gives
                // an error broadcast without that extra; an empty one is sent as is.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            if (playlist != null) {
                // Kept before expansion so every error broadcast below names the playlist that was
                // asked to expand.
                String preExpandId = playlist.id;
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
                // Saving needs SAVE_AFTER_EXPANDING set to true and a filename other than the
                // empty string.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING", false);
                //Check cancelled status at last opportunity before starting PlaylistBuilder
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, preExpandId);
                    playlist = null;
                }
                else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the current playlist's id and title and copies
                        // author, description, artwork and category below, so only the tracks come
                        // from the four resource arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] trackFullFilenames = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] trackDetailTexts = resources.getStringArray(descriptionsResId);
                            String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.category = playlist.category;
                            // addTracks and build run on this worker thread, so a CANCEL arriving
                            // meanwhile is handled by onStartCommand on the main thread.
                            playlist = expander
                                    .addTracks(trackFullFilenames, trackTitles, trackDetailTexts, playlistTrackTypes)
                                    .build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
                //Check cancelled status at last opportunity before starting broadcast
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, preExpandId);
                }
                else if (playlist != null) {
                    // The order is: status EXPANDED, then AudioService, then the broadcast, which
                    // makes the playlist current, then the optional save. The save moves the
                    // status on to SAVING and then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else { //Error running playlist expander
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, preExpandId);
                }
            }
            else {
                // With no current playlist, the error broadcast carries neither filename nor
                // playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist reports ERROR_SAVING itself when there is no current playlist or no
            // filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_PREFIX + ".extra.FILENAME");
            savePlaylist(getCurrentPlaylist(), filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            //Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches a job the
        // worker is already running. A queued CANCEL would only be handled after that job ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            //stop PlaylistBuilder operations first
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            //then stop the Service
            stopSelf();
        }
        //Call super so the IntentService also queues the intent
        return super.onStartCommand(intent, flags, startId);
    }

    private void setStatus(PlaylistStatus st) {
        // The field is updated first and the value then persisted; broadcasts read the field and
        // readStatus reads the preference.
        status = st;
        writeStatus("STATUS", st);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences data = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (data != null) {
            SharedPreferences.Editor editor = data.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows it, and a receiver calling readStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns null and leaves the status unchanged when the file was cancelled, and sets
     * ERROR_LOADING when it reported failure. A playlist is returned only when its age passes the
     * maxAge check.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistFile();
        if (storage != null) {
            try {
                // The clock is read before open, so time spent opening counts toward the age.
                long timeStamp = System.currentTimeMillis();
                storage.open(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = timeStamp - storage.timestamp;
                    // Example: with maxAge one day (86,400,000 ms) and a file stamped two hours
                    // before timeStamp, age is 7,200,000, within range, so FRESH. A stamp later
                    // than timeStamp gives a negative age and STALE.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException fnf) {
                // A missing file is kept apart from other I/O errors so the NOT_LOADED broadcast
                // can report NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path reaches this method with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // storage now holds the save, so onDestroy, seeing SAVING, leaves it alone, while a
            // CANCEL intent still flags it.
            storage = new Playlist.PlaylistFile(playlist);
            if (storage != null) {
                try {
                    storage.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returns early on success. Every other way out, including a null playlist, a
                    // null or empty filename and an IOException, falls through to ERROR_SAVING.
                    return;
                }
                catch(IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Broadcast methods **/
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so a receiver calling getCurrentPlaylist gets this playlist.
            Podcast_1587046070_29688cee84_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
            broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Podcast_1587046070_29688cee84_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Must follow the setStatus that recorded why no playlist came back.
        broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
        broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String preExpandId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always sent; FILENAME and PLAYLIST_ID are added only when non-null, so
        // receivers must treat both as optional.
        broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.FILENAME", filename);
        }
        if (preExpandId != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + ".extra.PLAYLIST_ID", preExpandId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
