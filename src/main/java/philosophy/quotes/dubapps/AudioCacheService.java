package philosophy.quotes.dubapps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads audio files into a cache and keeps track of the status of each cached item.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * These are shared by all service instances and created lazily in registerCache.
	 * ConcurrentHashMap rejects null keys and values. That is why registerCache removes the entry
	 * on a null map and ignores an empty or null key.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * These are keys of downloads this service is tracking. The set is dropped to null once it
	 * empties, so null means none pending. isPending treats null as not pending.
	 */
	private Set<String> pendingDownloads;
	private String currentFilename = "";

	private StatusListener statusListener;

	private long lastChangeTime;
	private long lastSaveTime;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * This counts showForeground calls, one per download that startDownload starts. Finish
	 * broadcasts decrement it and clamp it at 0. Reaching 0 triggers the save and removes the
	 * foreground notification.
	 */
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * These hold the name of the cache file whose loader or saver is in flight. They are "" when
	 * none is. startLoader and startSaver refuse to start a second one for the same name until a
	 * LOADED, CANCELLED or ERROR broadcast, or onCreate or onDestroy, resets it.
	 */
	private String loadingFilename;
	private String savingFilename;
	/**
	 * This names a file waiting to be loaded once the in-flight save finishes. It is cleared as
	 * soon as its loader starts.
	 */
	private String pendingFilename = "";

	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleted(final String key, final String path, final boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * This initializer uses deleteCallback, so deleteCallback must stay declared above it. Field
	 * initializers run in textual order, and a later field would still be null here.
	 * statusForwarder is declared below, which is why onCreate attaches the status listener
	 * instead.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	/**
	 * Every status change stamps lastChangeTime, which is what makes saveIfChanged write the
	 * cache. STATUS_CHANGE carries the enum name, so receivers can turn it back with
	 * CacheStatus.valueOf.
	 */
	private StatusListener statusForwarder = new StatusListener()
	{
		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheStatus cacheStatus)
		{
			lastChangeTime = System.currentTimeMillis();

			// send out a broadcast when our status changes
			Intent intent = new Intent();
			intent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("philosophy.quotes.dubapps.extra.STATUS", cacheStatus.name());
			intent.putExtra("philosophy.quotes.dubapps.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, cacheStatus);
			}
		}
	};

	/**
	 * The capacity of every cache map created here and by the loader and updater.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * This returns true when the key is already pending, the file is already present, or a
	 * download was started. It returns false for a null or empty key, or when storage is
	 * unavailable. The foreground notification is shown only for a download it starts, before the
	 * downloader starts.
	 */
	public final boolean startDownload(final String key, final boolean force, final boolean autoplay, final PendingIntent onFinish)
	{
		boolean queued = false;

		// if this download was already queued, don't queue it again
		if (isPending(key))
		{
			queued = true;
		}
		else
		{
			if ((currentCache != null) && (key != null) && (key.length() > 0))
			{
				// A downloaded flag alone is not enough. If the file is missing, this falls
				// through and downloads again. force skips the check entirely.
				if ((!force) && (currentCache.isDownloaded(key)))
				{
					String path = currentCache.getFilePath(key);

					// no need to re-download if the file is actually there
					if (new File(path).exists())
					{
						currentCache.setStatus(key, CacheItem.CacheStatus.READY);
						queued = true;

						broadcastAlreadyInCache(key, path);
					}
				}

				// only download if storage is available
				if ((!queued) && (StorageUtils.isExternalStorageAvailable()))
				{
					// make sure this service will stay running while downloads run in the background,
					// even if the activity gets shut down for any reason (e.g. app is closed)
					Notification notification = getNotificationBuilder().setContentText("").build();
					showForeground(notification);

					// QUEUED is set before the downloader starts. DOWNLOADING is only set when the
					// downloader's DOWNLOADING broadcast arrives.
					currentCache.setStatus(key, CacheItem.CacheStatus.QUEUED);

					// create the directory we will write to
					File cacheStorage = new File(currentCache.getCachePath());
					// The result is ignored; mkdirs also returns false when the directory already
					// exists.
					cacheStorage.mkdirs();

					String path = currentCache.createFilePath(key);
					// The new path must be stored before building the intent, because TO_PATH
					// below is read back through getFilePath.
					currentCache.setPath(key, path);

					// start the downloader service
					Intent dIntent = new Intent(AudioCacheService.this, FileDownloader.class);
					dIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", key);
					dIntent.putExtra("philosophy.quotes.dubapps.extra.TO_PATH", currentCache.getFilePath(key));
					dIntent.putExtra("philosophy.quotes.dubapps.extra.ACCEPT_HEADER", "audio/*");
					dIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", autoplay);
					// The downloader echoes this name back in its broadcasts.
					// FileDownloaderReceiver compares it with currentFilename.
					dIntent.putExtra("philosophy.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", currentFilename);
					dIntent.putExtra("philosophy.quotes.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
					if (onFinish != null)
					{
						dIntent.putExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT", onFinish);
					}
					dIntent.putExtra("philosophy.quotes.dubapps.extra.OVERWRITE", false);

					// reject HTML responses
					ArrayList<String> unacceptable = new ArrayList<String>();
					unacceptable.add("text/html");
					dIntent.putStringArrayListExtra("philosophy.quotes.dubapps.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

					startService(dIntent);
					queued = true;

					// This is added after startService, so a second call for the same key returns
					// true at the isPending check without queueing again.
					addPendingDownload(key);
				}
			}
		}

		return queued;
	}

	/**
	 * A cancel is sent only for QUEUED or DOWNLOADING items. The status change comes back through
	 * the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(final String key)
	{
		if ((currentCache != null) && (key != null) && (key.length() > 0))
		{
			CacheItem.CacheStatus status = currentCache.getStatus(key);
			if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING))
			{
				// cancel the current download
				Intent intent = new Intent("philosophy.quotes.dubapps.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", key);
				intent.putExtra("philosophy.quotes.dubapps.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("philosophy.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	public final boolean isInCache(final String key)
	{
		boolean inCache = false;
		if (currentCache != null)
		{
			inCache = currentCache.contains(key);
		}
		return inCache;
	}

	public final String getCachePath()
	{
		String path = "";
		if (currentCache != null)
		{
			path = currentCache.getCachePath();
		}
		return path;
	}

	public final CacheItem getItem(final String key)
	{
		CacheItem ret;
		if (currentCache != null)
		{
			ret = currentCache.getItem(key);
		}
		else
		{
			ret = CacheItem.empty();
		}
		return ret;
	}

	/**
	 * A null or empty key is ignored, and a null map removes the entry.
	 */
	public static void registerCache(final String key, final AudioCacheMap map)
	{
		if ((key != null) && key.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (map != null)
				{
					cacheMaps.put(key, map);
				}
				else
				{
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * With a live service, this saves directly. Otherwise it starts the service with SAVE_CACHE
	 * and no FILENAME, so onStartCommand falls back to currentFilename.
	 */
	static void saveCache(final Context context, final AudioCacheService service)
	{
		if (service != null)
		{
			service.saveIfChanged();
		}
		else
		{
			Intent cIntent = new Intent("philosophy.quotes.dubapps.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
			cIntent.putExtra("philosophy.quotes.dubapps.extra.ONLY_IF_CHANGED", true);
			context.startService(cIntent);
		}
	}

	public static AudioCacheMap getCacheMap(final String key)
	{
		AudioCacheMap ret = null;
		if ((key != null) && (key.length() > 0) && (cacheMaps != null))
		{
			ret = cacheMaps.get(key);
		}
		return ret;
	}

	/**
	 * The flag key is "notfound_" plus the name; loadAndMerge reads it. It is set both for files
	 * that were missing and for files already merged, and either way they are skipped later.
	 * apply() writes asynchronously.
	 */
	private static void markNotFound(final Context context, final String name)
	{
		if ((name != null) && (name.length() > 0))
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_".concat(String.valueOf(name)), true);
					editor.apply();
				}
			}
		}
	}

	private void saveIfChanged()
	{
		if (isChangedSinceSave())
		{
			startSaver(currentFilename, currentCache);
		}
	}

	private void broadcastAlreadyInCache(final String uri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", uri);
		intent.putExtra("philosophy.quotes.dubapps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(final String uri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", uri);
		intent.putExtra("philosophy.quotes.dubapps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(final String uri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", uri);
		intent.putExtra("philosophy.quotes.dubapps.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorFor(final String uri, final String error)
	{
		Intent intent = new Intent();
		intent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE", error);
		intent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", uri);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastGenericError()
	{
		Intent intent = new Intent();
		intent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("philosophy.quotes.dubapps.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("philosophy.quotes.dubapps.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(final String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("philosophy.quotes.dubapps.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both times start at 0, so a fresh service counts as unchanged until a status change or a
	 * load stamps lastChangeTime. A change stamped in the same millisecond as the save result
	 * counts as saved.
	 */
	private boolean isChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is built once and reused, so text and progress from earlier calls persist until
	 * overwritten. startDownload resets the text to "". The channel id must match the channel
	 * created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * This uses the same notification id as the progress updates, so those updates replace the
	 * foreground notification instead of adding another.
	 */
	private void showForeground(final Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void saveFile(final String name)
	{
		startSaver(name, currentCache);
	}

	/**
	 * If no map is registered for name, an empty one (or, with write, the current one) is
	 * registered and its loader started. The LOADED broadcast then calls switchCache(name, true)
	 * again. If the registered map is by then a different instance, currentCache's entries are
	 * merged into it.
	 */
	private void switchCache(final String name, final boolean write)
	{
		// load the map, if it exists already, or create a new one that will use the default size
		AudioCacheMap map = getCacheMap(name);
		if (map == null)
		{
			// when asked to merge, the current cache's entries go along into the new file's map
			if ((!write) || (currentCache == null))
			{
				currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			}
			currentCache.statusListener = statusForwarder;
			registerCache(name, currentCache);

			startLoader(name);
		}
		else
		{
			// Registered maps may have had their listeners cleared in onDestroy, so both are
			// reattached on every switch.
			map.deleteListener = deleteCallback;
			map.statusListener = statusForwarder;

			// if we were asked to merge the current cache's values into the newly loaded one, do that
			if ((write) && (currentCache != null) && (map != currentCache))
			{
				map.merge(currentCache);
			}
			currentCache = map;
		}

		// currentFilename changes immediately, before any load finishes. The loader receiver
		// relies on this to accept the LOADED result.
		currentFilename = name;
	}

	final void startLoader(final String name)
	{
		if ((name != null) && (name.length() > 0) && (!name.equals(loadingFilename)))
		{
			// load the cache file
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("philosophy.quotes.dubapps.extra.FILENAME", name);
			loadingFilename = name;

			startService(loadIntent);

			// this file no longer waits to be loaded
			if (name.equals(pendingFilename))
			{
				pendingFilename = "";
			}
		}
	}

	/**
	 * The map is registered under name before the saver starts, so getCacheMap(name) returns it
	 * while saving. startForegroundService requires the started service to call startForeground on
	 * Android O and later.
	 */
	private void startSaver(final String name, final AudioCacheMap map)
	{
		if ((name != null) && (name.length() > 0) && (map != null) && (!name.equals(savingFilename)))
		{
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			registerCache(name, map);

			saveIntent.putExtra("philosophy.quotes.dubapps.extra.FILENAME", name);
			savingFilename = name;

			ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
		}
	}

	private void addPendingDownload(final String key)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	final boolean isPending(final String key)
	{
		return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// clients get the service itself through the binder
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true makes the system call onRebind for later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Create the NotificationChannel
			NotificationChannel channel =
				new NotificationChannel("audio_cache",
										getString(R.string.audio_manager_notification_channel),
										NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY))
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		currentCache.statusListener = statusForwarder;

		if (downloaderReceiver == null)
		{
			IntentFilter downloaderIntentFilter = new IntentFilter("philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		if (saverReceiver == null)
		{
			IntentFilter saverIntentFilter = new IntentFilter("philosophy.quotes.dubapps.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("philosophy.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("philosophy.quotes.dubapps.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// Resetting this keeps a stale name from blocking startSaver.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter loaderIntentFilter = new IntentFilter("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter updaterIntentFilter = new IntentFilter("philosophy.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("philosophy.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("philosophy.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		String action = intent.getAction();
		if (!action.equals("philosophy.quotes.dubapps.AudioCache.action.START"))
		{
			if (action.equals("philosophy.quotes.dubapps.AudioCache.action.SAVE_CACHE"))
			{
				// save the named cache, or the current one
				String name = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				if (((name == null) || (name.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
				{
					name = currentFilename;
				}

				// Without the extra, the save always runs.
				boolean saveAnyway = !intent.getBooleanExtra("philosophy.quotes.dubapps.extra.ONLY_IF_CHANGED", false);
				if (saveAnyway || isChangedSinceSave())
				{
					saveFile(name);
				}
			}
			else
				if (action.equals("philosophy.quotes.dubapps.AudioCache.action.LOAD_CACHE"))
			{
				// load the named cache, or the current one
				String name = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				if (((name == null) || (name.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
				{
					name = currentFilename;
				}

				startLoader(name);
			}
			else
				if (action.equals("philosophy.quotes.dubapps.AudioCache.action.SET_ITEM"))
			{
				// nothing is done for this action
			}
			else
				if (action.equals("philosophy.quotes.dubapps.AudioCache.action.DOWNLOAD"))
			{
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("philosophy.quotes.dubapps.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
				PendingIntent autoplayIntent = intent.getParcelableExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT");

				startDownload(uri, overwrite, autoplay, autoplayIntent);
			}
			else
				if (action.equals("philosophy.quotes.dubapps.AudioCache.action.DELETE"))
			{
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				deleteCache(uri);
			}
		}

		// The system will not recreate this service after it is killed. Work resumes only through
		// new start or bind requests.
		return START_NOT_STICKY;
	}

	/**
	 * The saver receiver is unregistered and savingFilename is reset before the final
	 * saveIfChanged. Resetting the name lets startSaver run even while an earlier save of the same
	 * file is in flight. The SAVED broadcast for this last save is not handled by this instance.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (currentCache != null)
		{
			// The map stays reachable through the static cacheMaps after this service is gone.
			// Clearing its listeners keeps it from calling back into a destroyed service.
			// switchCache and the loader receiver reattach them when the map is reused.
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Asks the service to begin downloading key to the current path, unless the file is already there or it has already
	 * been queued to download.
	 *
	 * @param key       the Uri to the file to download
	 * @param autoplay  whether or not this will be auto-play audio
	 * @return  whether or not it is already downloaded, or queued up to be downloaded
	 */
	public final boolean downloadIfNeeded(final String key, final boolean autoplay)
	{
		return startDownload(key, false, autoplay, null);
	}

	@Override
	public final int getProgress(final String key)
	{
		// -1 means there is no current cache.
		int ret = -1;
		if (currentCache != null)
		{
			ret = currentCache.getProgress(key);
		}
		return ret;
	}

	@Override
	public final CacheItem.CacheStatus getState(final String key)
	{
		CacheItem.CacheStatus state = CacheItem.CacheStatus.NONE;
		if (currentCache != null)
		{
			state = currentCache.getStatus(key);
		}
		return state;
	}

	public final boolean isDownloaded(final String key)
	{
		boolean ret = false;
		if (currentCache != null)
		{
			ret = currentCache.isDownloaded(key);
		}
		return ret;
	}

	public final String getFileName(final String key)
	{
		String ret = "";
		if (currentCache != null)
		{
			ret = currentCache.getFileName(key);
		}
		return ret;
	}

	public final String getFilePath(final String key)
	{
		String ret = "";
		if (currentCache != null)
		{
			ret = currentCache.getFilePath(key);
		}
		return ret;
	}

	public final void setItemState(final String key, final int progress, final CacheItem.CacheStatus status)
	{
		if (currentCache != null)
		{
			currentCache.setItemState(key, progress, status);
		}
	}

	public final void setProgress(final String key, final int progress)
	{
		if (currentCache != null)
		{
			currentCache.setProgress(key, progress);
		}
	}

	public final void setDownloaded(final String key, final boolean downloaded)
	{
		if (currentCache != null)
		{
			currentCache.setDownloaded(key, downloaded);
		}
	}

	public final void setState(final String key, final CacheItem.CacheStatus status)
	{
		if (currentCache != null)
		{
			currentCache.setStatus(key, status);
		}
	}

	/**
	 * This returns true once the entry is marked downloaded and storage is available, before the
	 * background delete completes. The outcome arrives later as a DELETED or ERROR broadcast. An
	 * entry with an empty path returns true with nothing changed.
	 */
	public final boolean deleteCache(final String key)
	{
		boolean ret = false;

		if ((currentCache != null) && (key != null) && (key.length() > 0))
		{
			// make sure storage is available
			if (StorageUtils.isExternalStorageAvailable())
			{
				// if it's in the collection, continue
				if (currentCache.isDownloaded(key))
				{
					ret = true;

					final String path = currentCache.getFilePath(key);
					if ((path != null) && (path.length() > 0))
					{
						File file = new File(path);
						if (file.exists())
						{
							// delete the file in the background; the entry's map is kept, as the service
							// may have dropped it by the time the delete ends
							final AudioCacheMap cache = currentCache;
							new FileDeleter(new FileDeleter.DeleteCallback()
							{
								@Override
								public void onComplete(final boolean success)
								{
									if (success)
									{
										cache.setDownloaded(key, false);
										cache.setStatus(key, CacheItem.CacheStatus.READY);
										broadcastDeleted(key, path);
									}
									else
									{
										broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
									}
								}
							}).execute(path);
						}
						else
						{
							// the file is already gone, so just reset the entry
							currentCache.setDownloaded(key, false);
							currentCache.setStatus(key, CacheItem.CacheStatus.READY);
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * name must be non-null. The previous cache file is saved before switching. When no file was
	 * selected yet, the entries gathered so far are merged into the selected file's map.
	 */
	public final void selectFile(final String name)
	{
		if (name.length() > 0)
		{
			if (currentCache != null)
			{
				if (!name.equals(currentFilename))
				{
					if ((currentFilename != null) && (currentFilename.length() > 0))
					{
						registerCache(currentFilename, currentCache);
						saveFile(currentFilename);

						switchCache(name, false);
					}
					else
					{
						// no file was selected yet, so merge what we have into the new one
						switchCache(name, true);
					}
				}
			}
			else
			{
				switchCache(name, false);
			}
		}
	}

	/**
	 * name must be non-null. Names flagged notfound_ and the current file are skipped. The
	 * loader's result is handled by AudioCacheLoaderReceiver in merge-and-delete mode.
	 */
	public final void loadAndMerge(final String name)
	{
		if (name.length() > 0)
		{
			// skip files that were already merged in or never found
			boolean notFound = false;
			if (name.length() > 0)
			{
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null)
				{
					notFound = preferences.getBoolean("notfound_".concat(String.valueOf(name)), false);
				}
			}

			if ((!notFound) && (!name.equals(currentFilename)))
			{
				// start a loader
				Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadIntent.putExtra("philosophy.quotes.dubapps.extra.FILENAME", name);

				// tell it to merge the loaded map into this current one, then delete it
				loadIntent.putExtra("philosophy.quotes.dubapps.extra.MERGE_AND_DELETE", true);

				startService(loadIntent);
			}
		}
	}

	/**
	 * This handles results of the updater, which marks items downloaded in a cache file that was
	 * not current. Only keys still pending update the active count and may end the foreground
	 * state.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("philosophy.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// the item has been marked downloaded, so pass it on to anyone who wants to know, and autoplay it if asked
				String key = intent.getStringExtra("philosophy.quotes.dubapps.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					String path = intent.getStringExtra("philosophy.quotes.dubapps.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
					PendingIntent autoplayIntent = null;
					if (autoplay)
					{
						autoplayIntent = intent.getParcelableExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT");
					}

					// if the user has requested that the item automatically be played when done, send an intent back there
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						}
						catch (PendingIntent.CanceledException e)
						{
						}
					}

					// we can now remove this from our current list
					if (isPending(key))
					{
						// if this was the last pending item, remove the collection
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, path);

						// keep our active count up to date, and when we're done with everything, save the cache
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else
				if ("philosophy.quotes.dubapps.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("philosophy.quotes.dubapps.extra.KEY");

				// we can remove this from our current list
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// keep our active count up to date, and when we're done with everything, save the cache
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
			else
				if ("philosophy.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("philosophy.quotes.dubapps.extra.KEY");

				// we can remove this from our current list
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						// keep our active count up to date, and when we're done with everything, save the cache
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();

							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.AUDIO_CACHE_FILENAME");

			// This is true when the download was requested while the same cache file was current.
			// The filename comes from AUDIO_CACHE_FILENAME, which startDownload and cancelDownload
			// put on the downloader intent. When it is false, the result belongs to another cache
			// file and is routed through markItemDownloaded.
			boolean currentCacheDownload = (filename != null) && (filename.equals(currentFilename));

			if ("philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// make sure this is something of the current cache that we queued up to download
					if ((currentCacheDownload) || (currentCache.contains(uri)))
					{
						String path = intent.getStringExtra("philosophy.quotes.dubapps.extra.TO_PATH");
						currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
						// The item is tracked as pending so that its finish broadcast clears it
						// and updates the active count.
						addPendingDownload(uri);

						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("philosophy.quotes.dubapps.extra.FROM_URI", uri);
						downloadingIntent.putExtra("philosophy.quotes.dubapps.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if ("philosophy.quotes.dubapps.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// make sure this is something of the current cache that we queued up to download
					boolean fileInCache = (currentCacheDownload) || (currentCache.contains(uri));
					if (fileInCache)
					{
						String path = intent.getStringExtra("philosophy.quotes.dubapps.extra.TO_PATH");
						currentCache.setDownloaded(uri, true);
						currentCache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

						// if the user has requested that the item automatically be played when done, send an intent back there
						boolean autoplay = intent.getBooleanExtra("philosophy.quotes.dubapps.extra.AUTOPLAY", false);
						PendingIntent autoplayIntent = null;
						if (autoplay)
						{
							autoplayIntent = intent.getParcelableExtra("philosophy.quotes.dubapps.extra.AUTOPLAY_INTENT");
						}
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}

						// if we were tracking this download
						boolean checkActive = (currentCacheDownload) || (isPending(uri));
						if (checkActive)
						{
							// we can now remove this from our current list
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							// pass it on to anyone who wants to know
							broadcastDownloaded(uri, path);

							// keep our active count up to date, and when we're done with everything, save the cache
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
						else
						{
							broadcastDownloaded(uri, path);
						}
					}

					// if the currently-active cache isn't the one we downloaded this item into, have the updater mark it
					// as downloaded in that cache file
					if (!currentCacheDownload)
					{
						String path = intent.getStringExtra("philosophy.quotes.dubapps.extra.TO_PATH");
						markItemDownloaded(uri, path, intent, filename);
					}
				}
			}

			if ("philosophy.quotes.dubapps.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// only update the progress notification for items of the current cache
					boolean fileInCache = (currentCacheDownload) || (currentCache.contains(uri));
					if (fileInCache)
					{
						long curBytes = intent.getLongExtra("philosophy.quotes.dubapps.extra.PROGRESS_BYTES", 0L);
						long maxBytes = intent.getLongExtra("philosophy.quotes.dubapps.extra.TOTAL_BYTES", 0L);
						String path = intent.getStringExtra("philosophy.quotes.dubapps.extra.TO_PATH");

						String name = "";
						if (path != null)
						{
							// assume forward slash path separators (*nix)
							int nameStart = path.lastIndexOf('/');
							if (nameStart < 0)
							{
								// fall back to Windows separators
								nameStart = path.lastIndexOf('\\');
							}
							if (nameStart >= 0)
							{
								name = path.substring(nameStart + 1);
							}
							else
							{
								name = path;
							}
						}

						// Byte counts are cast to int, so they must fit in an int. When
						// TOTAL_BYTES is missing, max is 0, which removes the progress bar and
						// leaves only the file name.
						Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) maxBytes, (int) curBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("philosophy.quotes.dubapps.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// only items of the current cache take the new status, but a tracked download of
					// another cache file still ends here
					boolean fileInCache = (currentCacheDownload) || (currentCache.contains(uri));
					if ((fileInCache) || (isPending(uri)))
					{
						if (fileInCache)
						{
							currentCache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
						}

						// if we are still tracking this download (a cancel is reported twice: when
						// asked, and when the download stops)
						boolean checkActive = isPending(uri);
						if (checkActive)
						{
							// we can now remove this from our current list
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							// keep our active count up to date, and when we're done with everything, save the cache
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}

			if ("philosophy.quotes.dubapps.FileDownloader.broadcast.ERROR".equals(action))
			{
				// notify whoever's listening of the error
				String uri = intent.getStringExtra("philosophy.quotes.dubapps.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					// only items of the current cache take the new status, but a tracked download of
					// another cache file still ends here
					boolean fileInCache = (currentCacheDownload) || (currentCache.contains(uri));
					if ((fileInCache) || (isPending(uri)))
					{
						if (fileInCache)
						{
							currentCache.setStatus(uri, CacheItem.CacheStatus.ERROR);

							String error = intent.getStringExtra("philosophy.quotes.dubapps.extra.ERROR_MESSAGE");
							if ((error != null) && (error.length() > 0))
							{
								broadcastErrorFor(uri, error);
							}
							else
							{
								broadcastGenericError();
							}
						}

						// if we were tracking this download
						boolean checkActive = (currentCacheDownload) || (isPending(uri));
						if (checkActive)
						{
							// we can now remove this from our current list
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							// keep our active count up to date, and when we're done with everything, save the cache
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();

								stopForeground(true);
							}
						}
					}
				}
			}
		}

		/**
		 * Asks the updater to mark our key item as downloaded at path in the given cache file.
		 *
		 * @param key       the Uri to the file that is now downloaded
		 * @param path      the path to the downloaded file
		 * @param intent    the intent that notified us about it
		 * @param filename  which cache file to update
		 */
		private void markItemDownloaded(final String key, final String path, final Intent intent, final String filename)
		{
			if ((filename != null) && (filename.length() > 0) && (key != null) && (key.length() > 0) && (path != null) && (path.length() > 0))
			{
				Intent updatePathIntent = new Intent("philosophy.quotes.dubapps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
				if (intent != null)
				{
					updatePathIntent.putExtras(intent.getExtras());
				}
				updatePathIntent.putExtra("philosophy.quotes.dubapps.extra.AUDIO_CACHE_FILENAME", filename);
				updatePathIntent.putExtra("philosophy.quotes.dubapps.extra.KEY", key);
				updatePathIntent.putExtra("philosophy.quotes.dubapps.extra.PATH", path);

				ContextCompat.startForegroundService(AudioCacheService.this, updatePathIntent);
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0))
				{
					// In merge-and-delete mode, the current cache's entries are merged into the
					// loaded map. That map becomes current under currentFilename. The merged file
					// is then deleted, flagged notfound_ and unregistered, so loadAndMerge never
					// merges it twice.
					boolean mergeAndDelete = intent.getBooleanExtra("philosophy.quotes.dubapps.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						boolean successful = false;

						// if we loaded a different cache other than the current one
						if ((filename != null) && (filename.length() > 0) && (!filename.equals(currentFilename)))
						{
							AudioCacheMap map = getCacheMap(filename);
							if (map != null)
							{
								if (map != null)
								{
									map.deleteListener = deleteCallback;
									map.statusListener = statusForwarder;

									// merge the current cache's values into the newly loaded one
									if (map != currentCache)
									{
										if (currentCache != null)
										{
											map.merge(currentCache);
										}
									}

									currentCache = map;

									registerCache(currentFilename, currentCache);
								}

								// delete the merged file in the background
								File file = getFileStreamPath(filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete result is ignored.
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleter(new FileDeleter.DeleteCallback()
									{
										@Override
										public void onComplete(final boolean success)
										{
										}
									}).execute(path);
								}

								// remember this file so it isn't merged in again
								markNotFound(AudioCacheService.this, filename);
								registerCache(filename, null);

								successful = true;
							}
						}

						if (successful)
						{
							// Stamping a change marks the merged result as dirty, so the next
							// saveIfChanged writes it out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else
					{
						// A LOADED result for a file that is no longer current is dropped. Only
						// the file still selected is switched in. switchCache(filename, true)
						// merges whatever was collected while loading into the loaded map.
						if (filename.equals(currentFilename))
						{
							// success!
							switchCache(filename, true);

							// this file no longer waits to be loaded
							if (filename.equals(pendingFilename))
							{
								pendingFilename = "";
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFilename = "";
						}
					}
				}
			}
			else
				if ("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				if ((filename != null) && (filename.equals(loadingFilename)))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else
				if ("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("philosophy.quotes.dubapps.extra.MERGE_AND_DELETE", false);

				// if a file to merge in wasn't found, remember it so we don't try again
				if (isMergeAndDelete)
				{
					// A missing file to merge is flagged so loadAndMerge does not request it
					// again.
					AudioCacheService.this.markNotFound(AudioCacheService.this, filename);
				}
				else if ((filename != null) && (filename.equals(loadingFilename)))
				{
					// failure
					broadcastGenericError();
					loadingFilename = "";
				}
			}
			else
				if ("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				boolean isMergeAndDelete = intent.getBooleanExtra("philosophy.quotes.dubapps.extra.MERGE_AND_DELETE", false);

				// errors while merging are ignored
				if (!isMergeAndDelete)
				{
					if ((filename != null) && (filename.equals(loadingFilename)))
					{
						// failure
						broadcastGenericError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Only results for the save in flight count. lastSaveTime is stamped when SAVED arrives, so
	 * changes stamped earlier count as saved. Any file waiting on this save is loaded afterwards,
	 * whether it succeeded, was cancelled or failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("philosophy.quotes.dubapps.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename)))
				{
					lastSaveTime = System.currentTimeMillis();

					Intent savedIntent = new Intent();
					savedIntent.setAction("philosophy.quotes.dubapps.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("philosophy.quotes.dubapps.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFilename = "";

					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						// load any file that was waiting for this save to finish
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else
				if ("philosophy.quotes.dubapps.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename)))
				{
					broadcastCancelled(filename);
					savingFilename = "";

					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						// load any file that was waiting for this save to finish
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else
				if ("philosophy.quotes.dubapps.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename)))
				{
					// failure
					broadcastGenericError();
					savingFilename = "";

					if ((pendingFilename != null) && (pendingFilename.length() > 0))
					{
						// load any file that was waiting for this save to finish
						startLoader(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

}
