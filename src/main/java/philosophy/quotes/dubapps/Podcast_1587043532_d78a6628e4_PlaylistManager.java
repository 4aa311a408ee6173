/*
 * An IntentService that loads a playlist from a file store, expands it with tracks from
 * string-array resources, and saves it, handling one intent at a time on its worker thread. Each
 * step records a PlaylistStatus in a field and also in private SharedPreferences, so other
 * components can poll it through the static read methods. Results go out as local broadcasts that
 * carry the status, the file name or the playlist id. The loaded or expanded playlist lives in a
 * static field that expand and save read, so those actions work on whatever was last loaded or
 * set. A cancel intent is caught in onStartCommand on the main thread, which sets a volatile flag
 * and marks the active store or builder cancelled while earlier intents are still running.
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

// Service to load, expand and save Playlist data in background thread
public class Podcast_1587043532_d78a6628e4_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix, while the extras below use a shorter, separate
	 * prefix, so receivers must match each constant exactly.
	 */
	public static String getActionPrefix() {
		return "philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager.";
	}
	
    // IntentService actions
    private static final String ACTION_LOAD =
    		getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND =
    		getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE =
    		getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL =
    		getActionPrefix() + "action.CANCEL";
    
    // Intent extras
    private static final String EXTRA_FILENAME =
    		"philosophy.quotes.dubapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
    		"philosophy.quotes.dubapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		"philosophy.quotes.dubapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		"philosophy.quotes.dubapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		"philosophy.quotes.dubapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		"philosophy.quotes.dubapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		"philosophy.quotes.dubapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = 
    		"philosophy.quotes.dubapps.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
    		"philosophy.quotes.dubapps.PlaylistManager.extra.PLAYLIST_ID";
    
    // OK and Error broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
    		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
    		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
    		getActionPrefix() + "broadcast.ERROR";
               
    // Playlist management
    private LocalBroadcastManager broadcaster;
    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistFile playlistStore;

    // Current operation status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and not cleared in the code shown, so once set, any later load or
     * expand in the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    // Static Playlist & status data members
    private static final String STATUS_STORE =
            "philosophy.quotes.dubapps.Podcast_1587043532_d78a6628e4.PlaylistManager";
    private static final String STATUS_STORE_STATUS = "STATUS";
    /**
     * Static, so it outlives the service instance; a successful load or expansion replaces it, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Podcast_1587043532_d78a6628e4_PlaylistManager() {
        super("Podcast_1587043532_d78a6628e4_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; an intent without
     * this extra would get the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
	    final Intent intent = new Intent(ACTION_LOAD, null, context, 
	    		Podcast_1587043532_d78a6628e4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    // Read current playlist status
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	// A missing key yields UNKNOWN; a stored string that is not a constant name makes valueOf
    	// throw IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                STATUS_STORE, MODE_PRIVATE);
    	if (sharedPreferences != null && sharedPreferences.contains(STATUS_STORE_STATUS)) {
    	    status = PlaylistStatus.valueOf(
    	    		sharedPreferences.getString(
    	    				STATUS_STORE_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    // Return whether current playlist is being expanded
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    // Return whether current playlist is being loaded or expanded
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status once so both comparisons test the same value.
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }
    
    // Return whether current playlist is being saved or expanded
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }
    
    // Return static current playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    // Set static current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
                
    @Override
    public void onCreate() {
    	super.onCreate();
    	
        // Initialize broadcast manager instance
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only other store work is marked cancelled, while
        // the builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
        	if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        		playlistExpander.cancel();
        	}
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        // Determine action
        if (intent != null) {
            final String action = intent.getAction();
            // A null action matches no constant, so the intent is ignored.
            if (ACTION_LOAD.equals(action)) {

                // Update status
                setStatus(PlaylistStatus.LOADING);

                // Get and process parameters (default maximum age is one day)
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, a file older than one day counts as stale.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);
                
                // Load playlist object from file store
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = 
                    		loadPlaylist(fileName, maxAgeMillisecs);
                    
                    // Test for success
                    if (!cancelled && 
                    		(playlistStore == null || !playlistStore.isCancelled()) && 
                    		(playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            
                            // OK
                            if (playlist != null) {
                                final Intent broadcast =
                                        new Intent();
                                broadcast.setAction(
                                		BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static is replaced before sending, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(
                                        EXTRA_FILENAME, fileName);
                                broadcast.putExtra(
                                        EXTRA_PLAYLIST_ID, 
                                        playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            
                            // Error loading Playlist
                            final Intent broadcast =
                                    new Intent();
                            // Carries whatever status loadPlaylist left, such as STALE or
                            // NOT_FOUND, so receivers can tell an old file from a missing one.
                            broadcast.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    EXTRA_STATUS, status.name());
                            broadcast.putExtra(
                                    EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {

                    // Invalid file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            
                // Update status
                setStatus(PlaylistStatus.EXPANDING);

                // Get parameters
                final Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    final String playlistId = originalPlaylist.id;
                    Playlist expandedPlaylist = null;
                
                    // Get playlist resource IDs
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                    // Get and process optional parameters
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test when the extra asks for a save, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = (!"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                    // Expand Playlist object by reading resource file(s)
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id); 
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Storing the new builder in the field lets onStartCommand cancel this
                            // expansion while it runs.
                            playlistExpander = new Playlist.PlaylistBuilder(
                            		originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carry over the original playlist's attributes
                                final Playlist.PlaylistBuilder expander = playlistExpander;
                                expander.description = originalPlaylist.description;
                                expander.artwork = originalPlaylist.artwork;
                                expander.author = originalPlaylist.author;
                                expander.website = originalPlaylist.website;
                                expandedPlaylist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                
                    // Test for success
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId); 
                    } else if (expandedPlaylist != null) {
                    
                        // Update status
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // OK
                        if (expandedPlaylist != null) {
                            final Intent broadcast =
                                    new Intent();
                            broadcast.setAction(
                            		BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService was given the expanded playlist above; currentPlaylist
                            // is swapped for the expanded one only here, before the broadcast goes
                            // out.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID, 
                                    expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast); 
                        }

                        // Save expanded Playlist
                        if (save) {
                            // The save runs within the same intent, so its SAVED or error
                            // broadcast comes after the EXPANDED one.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {

                        // Update status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {

                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            
                // Update status
                setStatus(PlaylistStatus.SAVING);

                // Get parameters
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Save Playlist
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * onStartCommand runs on the main thread as each intent arrives, while onHandleIntent works
     * through earlier intents on the worker thread, so a cancel reaches the running operation
     * instead of waiting in the queue. The cancel intent is still passed to super, which queues
     * it, and onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Cancel immediately, before queued intents are handled
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
    		// Cancel Playlist loading
    		if (playlistStore != null) {
    			playlistStore.state = Playlist.PlaylistFile.CancellationState.CANCELLED;
    		}
    
    		// Cancel Playlist expansion
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}

            // Stopping the service leads to onDestroy, which again cancels a pending or running
            // store and builder.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
                
    // Load Playlist from storage
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
            try {
                // The time is taken before open, so the time spent opening does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                playlistStore.open(this, fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: a timestamp two hours old gives 7,200,000 ms, within 86,400,000 for
                    // one day, so the file is read; a timestamp in the future gives a negative age
                    // and counts as STALE unless the max age is 0 or less.
                    final long fileAge = now - playlistStore.timestamp;
                    if (maxAgeMilliseconds <= 0 || 
                            (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told on the worker thread before onHandleIntent sends
                        // its broadcast, and the status is FRESH even if readPlaylist returned
                        // null.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);					
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFoundX) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioX) {
                ioX.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    // Save Playlist
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null file name or an empty file name gives ERROR_SAVING and an error
        // broadcast without touching storage.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the store here while the status is SAVING means onDestroy will not mark
            // this write cancelled.
            playlistStore = new Playlist.PlaylistFile(playlist);
            if (playlistStore != null) {
            	try {
            	    playlistStore.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ioX) {
            		ioX.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
            	}
            }
        }
    }
    
    // Update status
    private void setStatus(PlaylistStatus statusEnum) {
        status = statusEnum;
        // The field is set first, so a broadcast sent next on the same thread carries the new
        // status.
        writeStatus(STATUS_STORE_STATUS, statusEnum);
    }
        
    // Write changed status
    private void writeStatus(String propertyName, PlaylistStatus statusEnum) {
        final SharedPreferences sharedPreferences = getSharedPreferences(
                STATUS_STORE, MODE_PRIVATE);
        if (sharedPreferences != null) {
    	    final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
    		    editor.putString(propertyName, statusEnum.name());
                // commit writes synchronously, blocking the worker thread until the status is
                // stored.
                editor.commit();
            }
        }
    }
    
    // Broadcast error
    private void broadcastError(
    		String fileName, String broadcastPlaylistId) {
        final Intent broadcast =
                new Intent();
        broadcast.setAction(
        		BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Each error broadcast carries the current status, which tells receivers which operation
        // failed and why.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
    		broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (broadcastPlaylistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, broadcastPlaylistId);
        }
        broadcaster.sendBroadcast(broadcast); 
    }
    
    // Broadcast Playlist saved
    private void broadcastPlaylistSaved(String fileName) {
        // Sent only after write returns without an IOException, with the file name that was
        // written.
        final Intent broadcast =
                new Intent();
        broadcast.setAction(
        		BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(
                EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcast);
    }
}
