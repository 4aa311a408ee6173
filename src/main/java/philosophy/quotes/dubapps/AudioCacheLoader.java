package philosophy.quotes.dubapps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file of AudioCacheService from the app's files folder into a new map, registers
 * the map under the file's name, and reports LOADED, FILE_NOT_FOUND or ERROR by local broadcast.
 * The broadcast echoes the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
		File file = getFileStreamPath(filename);

		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		if (!file.exists())
		{
			result.setAction("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		}
		else
		{
			try
			{
				AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				map.readFrom(file);
				// registered before the broadcast: the service takes it back with getCacheMap
				AudioCacheService.registerCache(filename, map);
				result.setAction("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.LOADED");
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result.setAction("philosophy.quotes.dubapps.AudioCacheLoader.broadcast.ERROR");
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
