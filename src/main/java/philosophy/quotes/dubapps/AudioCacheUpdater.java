package philosophy.quotes.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the one
 * AudioCacheService has selected now, and saves that file. It reports SAVED or ERROR by local
 * broadcast, echoing the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, so it must come to the foreground for each start.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("philosophy.quotes.dubapps.extra.KEY");
		File file = getFileStreamPath(filename);

		Intent result = new Intent("philosophy.quotes.dubapps.AudioCacheUpdater.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		try
		{
			// the map in memory if the file is registered, else the one on disk
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null)
			{
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				if (file.exists())
				{
					map.readFrom(file);
				}
			}
			map.setPath(key, intent.getStringExtra("philosophy.quotes.dubapps.extra.PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			map.writeTo(file);
			result.setAction("philosophy.quotes.dubapps.AudioCacheUpdater.broadcast.SAVED");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
