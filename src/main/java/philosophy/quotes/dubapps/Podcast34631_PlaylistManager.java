/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences, so the static helpers such as getStatus can answer other
 * components without a service instance. A loaded or expanded playlist is kept in a static field
 * that getCurrentPlaylist exposes, and it is also passed to AudioService. Cancellation arrives
 * through onStartCommand on the main thread, which flags the service and the current file or
 * builder task. onHandleIntent checks those flags after each step to choose between a result
 * broadcast and a cancelled one.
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

public class Podcast34631_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file that holds the persisted status under the STATUS key.
     */
    private static final String PREFS_NAME = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * onHandleIntent dispatches these actions, except ACTION_CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME and
     * EXTRA_PLAYLIST_ID appear in both.
     */
    private static final String EXTRA_FILENAME = "philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "philosophy.quotes.dubapps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "philosophy.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "philosophy.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "philosophy.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "philosophy.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "philosophy.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "philosophy.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives the service instance; a later request handled by a new instance still
     * sees the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps the persisted copy in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Set on the main thread and read on the worker thread. Nothing in this class sets it back to
     * false, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * The task that is opening or writing a file, replaced by each load or save; it is cancelled
     * by writing its state field.
     */
    private volatile Playlist.PlaylistFile fileTask;
    /**
     * Builder of the latest expand; onDestroy and ACTION_CANCEL cancel it through cancel().
     */
    private volatile Playlist.PlaylistBuilder expandTask;


    public Podcast34631_PlaylistManager()
    {
        super("Podcast34631_PlaylistManager");
    }
    
    /**
     * Reads the persisted value, not the field, so it works from any ContextWrapper; it returns
     * UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            if (sharedPref.contains(STATUS))
            {
                String statusString = sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }                
        
        return status;
    }
    
    /**
     * Every ACTION_ and BROADCAST_ name above starts with this string; the EXTRA_ keys do not.
     */
    public static String getActionPrefix()
    {
        return "philosophy.quotes.dubapps.Podcast34631.PlaylistManager.";
    }
    
    /**
     * Returns the playlist only when it was read and is fresh enough; otherwise returns null.
     * Status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled open leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String path, long maxAgeMilliSecs)
    {
        Playlist result = null;
        // Stored in the field before open() runs, so onStartCommand or onDestroy can cancel it
        // while the file is opening.
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null)
        {
            try
            {
                // Taken before open(), so time spent opening does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                fileTask.open(this, path);
                
                if (fileTask.isCancelled() || fileTask.hasFailed())
                {
                    // No playlist is read in this case
                    if (fileTask.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // Example: maxAgeMilliSecs is 500 and the file timestamp is 1000 ms before
                    // now, so age is 1000 and the playlist is STALE. A timestamp after now gives a
                    // negative age, which also counts as stale when the limit is positive.
                    long age = now - fileTask.timestamp;
                    if (maxAgeMilliSecs <= 0 ||
                        (age >= 0 && age <= maxAgeMilliSecs))
                    {
                        // Even if content has expired, if maxAgeMilliSecs is
                        // not a positive value,
                        // treat the playlist as if non-expiring.
                        result = fileTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent stores it
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        // Content is older than allowed.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is its subclass; Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * Called only after a successful write in savePlaylist.
     */
    private void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);    
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call rather than
     * this instance's field.
     */
    static boolean isExpanding(ContextWrapper ctxWrapper)
    {
        return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
    {
        PlaylistStatus status = getStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXTRA_STATUS takes the current field, so callers set the status before calling this; each
     * caller here does.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(broadcastIntent);        
    }
    
    /**
     * commit() blocks until the value is written; each setStatus call, and so each call here, runs
     * from onHandleIntent on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * failedStatus starts as ERROR_SAVING and is cleared only after a successful write. A null
     * playlist, a null or empty filename, or an IOException therefore ends in ERROR_SAVING plus an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        PlaylistStatus failedStatus = PlaylistStatus.ERROR_SAVING;
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; onDestroy leaves it running while the
            // status is SAVING.
            fileTask = new Playlist.PlaylistFile(playlist);
            if (fileTask != null)
            {
                try
                {
                    fileTask.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    // Clearing it makes the error block below skip on success.
                    failedStatus = null;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    
        if (failedStatus != null)
        {
            setStatus(failedStatus);
            sendErrorBroadcast(filename, null);
        }
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Updates the field and the persisted copy together, so getStatus and the instance agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Max age 0 means the load never treats the file as stale, because loadPlaylist accepts any
     * age when the limit is not positive.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(context, Podcast34631_PlaylistManager.class);
        if (intent != null)
        {
            intent.setAction(ACTION_LOAD);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        }
        
        return intent;
    }
    
    // ---------------
    // Service Methods
    // ---------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The send methods rely on this field, and the framework calls onCreate before any intent
        // is delivered.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, a running write is not cancelled. A running or pending expand is cancelled
        // in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileTask != null && (fileTask.isPending() || fileTask.isRunning()))
            {
                fileTask.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
            }
        }
        
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
        {
            expandTask.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel
        // handled here reaches the running task instead of waiting in the queue. stopSelf() leads
        // to onDestroy, which cancels tasks again.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                
                if (fileTask != null)
                {
                    fileTask.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
                }
                if (expandTask != null)
                {
                    expandTask.cancel();
                }
                
                stopSelf();
            }
        }
        
        // The superclass queues every intent, ACTION_CANCEL included, for onHandleIntent, where
        // cancel does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // -------------------------
    // IntentService Methods
    // -------------------------

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename;
                final long maxAgeMilliSecs;
                
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent. createLoadIntent
                // always sets 0, so its loads never go stale.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any cancel flag makes the load end as CANCELLED_LOADING, overwriting the
                    // status loadPlaylist set. A playlist read before the cancel is then neither
                    // stored nor broadcast.
                    if (!cancelled && 
                        (fileTask == null || !fileTask.isCancelled()) &&
                        (expandTask == null || !expandTask.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent;
                            if (playlist != null)
                            {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers calling
                                // getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        
                        }
                        else
                        {
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                }
            }
            
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist playlist = null;
                Playlist newPlaylist = null;
                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                
                // Expanding works on the static current playlist, so a load or an earlier expand
                // must have stored one; otherwise the status is ERROR_EXPANDING.
                playlist = getCurrentPlaylist();
                
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
                else
                {
                    playlistId = playlist.id;
                    
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    // A null filename passes the empty check, so a null name with the flag set
                    // still gives true; savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        
                    // A cancel that arrived before this point skips the build entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                    else
                    {   
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field before building, so a cancel from the main
                            // thread can stop addTracks or build.
                            expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expandTask != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        
                                // Only the id, the title and these four fields carry over; the old
                                // playlist's tracks are not passed to the builder.
                                expandTask.description = playlist.description;
                                expandTask.artwork = playlist.artwork;
                                expandTask.author = playlist.author;
                                expandTask.website = playlist.website;
                                
                                newPlaylist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Checked after build, because a cancel can arrive while tracks are being
                    // added.
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else
                    {
                        if (newPlaylist != null)
                        {
                            // Order is status, AudioService, current playlist with its broadcast,
                            // then the optional save, so EXPANDED is broadcast before any save
                            // result.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(newPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);    
                            }
                            
                            // The save runs inside this same intent, so the status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(newPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                }
            }
            
            else if (ACTION_SAVE.equals(action))
            {
                Playlist playlist = null;
                String filename = null;
    
                // Saves whatever getCurrentPlaylist holds; savePlaylist sets SAVING again only
                // when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                    
                playlist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
    
                savePlaylist(playlist, filename);
                    
            }
            
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here.
                // Set cancelled = true and call stopSelf() in onStartCommand() method, instead.
            }
        }
    }
}
