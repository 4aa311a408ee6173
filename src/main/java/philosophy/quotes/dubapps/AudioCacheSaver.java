package philosophy.quotes.dubapps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files folder, and reports SAVED or ERROR by local broadcast with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The plain notification that the saver and the updater show while they run. Its channel is
	 * the one AudioCacheService creates, and only that service starts them.
	 */
	static Notification buildNotification(final Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setContentTitle(context.getString(R.string.app_name))
			.setShowWhen(false)
			.build();
	}

	/**
	 * Started with startForegroundService, so it must come to the foreground for each start.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		startForeground(R.id.audio_cache_file_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String filename = intent.getStringExtra("philosophy.quotes.dubapps.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);

		Intent result = new Intent("philosophy.quotes.dubapps.AudioCacheSaver.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("philosophy.quotes.dubapps.extra.FILENAME", filename);
		if (map != null)
		{
			try
			{
				map.writeTo(getFileStreamPath(filename));
				result.setAction("philosophy.quotes.dubapps.AudioCacheSaver.broadcast.SAVED");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
