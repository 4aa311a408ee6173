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
 * Loads, expands and saves playlists on a background thread and broadcasts the results
 * through the LocalBroadcastManager. The current status is also persisted in shared preferences.
 */
public class Podcast_1586003462_b6ce74561e_PlaylistManager extends IntentService {
  /** The PlaylistManager preference file name. */
  protected static final String PREFS = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager";
  /**
   * Set only by a CANCEL intent and never cleared, so once set every later check in this instance
   * reports a cancellation. stopSelf() ends the instance right after it is set.
   */
  private volatile boolean cancelled; // Has the background IntentService task been cancelled?
  /**
   * Volatile because onStartCommand() and onDestroy() read these on the main thread while
   * onHandleIntent() assigns them on the worker thread.
   */
  private volatile Playlist.PlaylistFile playlistFile; // Keep track of the last created playlistfile object reference so we can properly cancel
  private volatile Playlist.PlaylistBuilder playlistBuilder; // Keep track of the last created playlistbuilder object reference so we can properly cancel
  /**
   * Static so the playlist outlives this service, which is created and destroyed around each batch
   * of intents. The static getters read it without a service instance.
   */
  private static Playlist currentPlaylist = null; // The current playlist in the PlaylistManager

  // The last status set by the PlaylistManager. It is also persisted in shared preferences.
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  private LocalBroadcastManager broadcastManager; // The broadcast manager is used broadcast playlist loaded / save intents

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist(), so this intent loads the file
   * however old it is. Without the extra, onHandleIntent() would use its one-day default.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1586003462_b6ce74561e_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  public static String getActionPrefix() {
    return "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.";
  }

  /**
   * Helper method to load a playlist from a local file and catch any resulting file open related errors.
   * Returns null if the file is stale, cancelled, missing or unreadable.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    playlistFile = new Playlist.PlaylistFile();
    try {
      // The clock is read before the file, so the age is measured from when the request started,
      // not from when reading ended.
      long now = System.currentTimeMillis();
      playlistFile.open(Podcast_1586003462_b6ce74561e_PlaylistManager.this, filename);
      // A cancelled read falls through to return null without setting a status here.
      if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
        // Example: with maxAgeMillis 86400000, a file stamped 25 hours ago has an age of 90000000
        // and is stale. A negative age, from a timestamp ahead of the clock, is also stale.
        long playlistFileAge = now - playlistFile.timestamp;
        if ((maxAgeMillis > 0) && ((playlistFileAge < 0) || (playlistFileAge > maxAgeMillis))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        Playlist playlist = playlistFile.readPlaylist(Podcast_1586003462_b6ce74561e_PlaylistManager.this);
        // FRESH is persisted before the audio service is told, so status readers already see it
        // when onPlaylistLoaded() runs.
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      if (playlistFile.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } 
    catch (FileNotFoundException fnfe) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } 
    catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  /**
   * Reads the persisted PlaylistManager status from the internal store using given context.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Without the key the result is UNKNOWN. A stored string that is not a PlaylistStatus name
    // makes valueOf() throw IllegalArgumentException.
    if ((prefs != null) && prefs.contains(PREF_STATUS))
    	 status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Broadcasts the ACTION_PLAYLIST_SAVED intent.
   */
  private void broadcastPlaylistSaved(String filename) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Broadcasts the ACTION_ERROR intent with the current status and the specified filename and / or playlistId.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();
    localIntent.setAction(ACTION_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status is set at call time, so callers set the error status first.
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      localIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Writes the given status to the PlaylistManager shared preferences under the given key.
   */
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
    	SharedPreferences.Editor editor = prefs.edit();
    	if (editor != null) {
    		editor.putString(key, status.name());
    		// commit() writes synchronously, so a readStatus() right after setStatus() returns
    		// sees the new value.
    		editor.commit();
    	}
    }
  }
  
  /**
   * Sets the current playlist from outside when it is already available.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Helper method to save a playlist to the given file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
    // ACTION_ERROR broadcast.
    if ((playlist != null) && 
        (filename != null) &&
        !"".equals(filename)) {
    	setStatus(PlaylistStatus.SAVING);
    	
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null)
        return;

      try {
        playlistFile.write(Podcast_1586003462_b6ce74561e_PlaylistManager.this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      } 
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Reached both for invalid arguments and after write() throws an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the status of the PlaylistManager and persists it to the shared preferences file PREFS
   * under key STATUS.
   */
  private void setStatus(PlaylistStatus aStatus) {
    status = aStatus;
    saveStatus(PREF_STATUS, aStatus); // Set the status not only in the object instance but also in an instance-independent location
  }

  /**
   * Returns the current playlist in the PlaylistManager, or null if none has been set yet.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  /**
   * Returns true only if the last set status is EXPANDING.
   */
  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted value rather than the status field, because static callers have no
    // service instance.
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the last set status is LOADING or EXPANDING.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Returns true if the last set status is SAVING or EXPANDING.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }
  
  public Podcast_1586003462_b6ce74561e_PlaylistManager() {
    super("Podcast_1586003462_b6ce74561e_PlaylistManager");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // We don't want to cancel saves, but we do want to cancel all other operations...
    if ((status != PlaylistStatus.SAVING) && playlistFile != null) {
      if (playlistFile.isPending() || playlistFile.isRunning()) // Only while the file operation is still running
        playlistFile.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
    }
    // The builder is cancelled whatever the status. The file, by contrast, is left alone during
    // SAVING.
    if (playlistBuilder != null) {
      if (playlistBuilder.isPending() || playlistBuilder.isRunning()) // Only while the builder is still running
        playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action, filename;
    Playlist playlist;

    if (intent == null) {
      return;
    }
    action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default is one day
      // An absent or empty filename fails at once, without touching any file.
      if ((filename == null) || "".equals(filename)) {
      	setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else { // Do the load
	      playlist = loadPlaylist(filename, maxAgeMillis);
	      // Cancellation is tested before the result. A cancel that lands after loading still
	      // reports CANCELLED_LOADING, and the loaded playlist is dropped.
	      if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
	        setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
	      }
	      else if (playlist != null) {
          if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before the broadcast, so receivers calling
            // getCurrentPlaylist() already get the new one.
            setCurrentPlaylist(playlist);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
          }
	      }
	      else {
          Intent localIntent = new Intent();
          localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the status left by loadPlaylist(), letting receivers tell STALE, NOT_FOUND and
          // ERROR_LOADING apart.
          localIntent.putExtra(EXTRA_STATUS, status.name());
          localIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(localIntent);
	      }
      }
    } 
    else if (ACTION_EXPAND.equals(action)) {
      int filesResId = 0, titlesResId = 0, descriptionsResId= 0, trackTypesResId = 0;
      boolean saveAfterExpanding = false;
      
      setStatus(PlaylistStatus.EXPANDING);
      // We only want to expand the current playlist.
      Playlist current = Podcast_1586003462_b6ce74561e_PlaylistManager.getCurrentPlaylist();
      if (current != null) {
      	// Kept so that error broadcasts after the build can still name the playlist.
      	String playlistId = current.id;
        // Resources we need to complete this operation.
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        // Save after expanding only if requested and the filename is not empty.
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test. savePlaylist() then rejects it with ERROR_SAVING.
        if (!"".equals(filename))
        	saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
          broadcastError(null, current.id);
          playlist = null;
        }
        else if (current != null) {
          Resources r = getResources();
          if (r != null) {
            playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.title);
            if (playlistBuilder != null) {
    	        // Each id must name a string array resource. The default 0 is never a valid
    	        // resource id, and getStringArray() throws Resources.NotFoundException for it.
    	        String[] files = r.getStringArray(filesResId);
    	        String[] titles = r.getStringArray(titlesResId);
    	        String[] descriptions = r.getStringArray(descriptionsResId);
    	        String[] trackTypes = r.getStringArray(trackTypesResId);
    	        Playlist.PlaylistBuilder builder = playlistBuilder;
    	        builder.author = current.author;
    	        builder.description = current.description;
    	        builder.category = current.category;
    	        builder.language = current.language;
    	        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
            } else
              playlist = null;
          } else 
            playlist = null;
        } else
          playlist = null;
        // Checked after build(), so a cancel that arrives during the build wins over a finished
        // playlist.
        if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
    	      // If cancellation happened very late.
    	      setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
            broadcastError(null, playlistId);
        }
        else if (playlist != null) {
          	setStatus(PlaylistStatus.EXPANDED);
    	      AudioService.onPlaylistExpanded(playlist); // Hand the playlist to the audio service

            // Dispatch the expanded track list to the UI.
            if (playlist != null) {
	            Intent localIntent = new Intent();
	            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Set before the broadcast so receivers see the expanded playlist through
	            // getCurrentPlaylist().
	            setCurrentPlaylist(playlist);
        	  localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	  broadcastManager.sendBroadcast(localIntent);
        	}
            
          // Saving replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING, after the
          // EXPANDED broadcast has already gone out.
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING); 
        broadcastError(null, null);
      }
    } 
    else if (ACTION_SAVE.equals(action)) {
      // With no current playlist, savePlaylist() ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(Podcast_1586003462_b6ce74561e_PlaylistManager.getCurrentPlaylist(), filename);
    } 
    else if (ACTION_CANCEL.equals(action)) {
    	// Cancellation is handled in onStartCommand().
    }
  }
  
  /**
   * Cancels the running operation and stops the whole IntentService when the ACTION_CANCEL intent arrives.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // IntentService handles intents one at a time on a worker thread, so a CANCEL handled in
    // onHandleIntent() would wait behind the task it should stop. onStartCommand() runs on the
    // main thread and acts at once.
    if ((intent != null) &&
		    ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null)
    	  playlistFile.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
      if (playlistBuilder != null)
        playlistBuilder.cancel();
      // stopSelf() without a start id stops the service even with intents still queued, and those
      // intents are not handled.
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent() ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  // Actions that the PlaylistManager accepts in the Intents sent to it.
  private static final String ACTION_LOAD = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.action.CANCEL";
  private static final String ACTION_EXPAND = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.action.EXPAND";

  // Notifications that the PlaylistManager dispatches to interested listeners
  // through the LocalBroadcastManager.
  public  static final String ACTION_PLAYLIST_SAVED            = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_SAVED";            // Extras = filename
  public  static final String ACTION_PLAYLIST_LOADED           = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_LOADED";           // Extras = filename, playlist ID
  public  static final String ACTION_PLAYLIST_NOT_LOADED       = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";       // Extras = status enum name, filename
  public  static final String ACTION_PLAYLIST_EXPANDED         = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";         // Extras = playlist ID
  public  static final String ACTION_ERROR = "philosophy.quotes.dubapps.Podcast_1586003462_b6ce74561e.PlaylistManager.broadcast.ERROR";                                         // Extras = status enum name, filename and / or playlist ID
  
  // The Intent extras used in Intents sent to the PlaylistManager
  // and in Intents broadcast by the PlaylistManager.
  public static final String EXTRA_PLAYLIST_ID                    = "philosophy.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID"; // Playlist id string
  public static final String EXTRA_STATUS                         = "philosophy.quotes.dubapps.PlaylistManager.extra.STATUS";      // PlaylistStatus enum name string
  public static final String EXTRA_FILENAME                       = "philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS              = "philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID                   = "philosophy.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID                  = "philosophy.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID            = "philosophy.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID             = "philosophy.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING           = "philosophy.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // The shared preferences key of the persisted status.
  private static final String PREF_STATUS                 = "STATUS";      // VALUE = PlaylistStatus enum name
}
