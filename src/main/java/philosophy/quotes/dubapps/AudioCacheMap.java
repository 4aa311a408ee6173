package philosophy.quotes.dubapps;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache in memory: one CacheItem per URI, at most capacity of them, with the files
 * under getCachePath(). The loader, saver and updater reach a map from their own threads, so each
 * member holds the map's lock.
 */
public class AudioCacheMap
{
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public StatusListener statusListener;
	public DeleteListener deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * Past capacity, the entry used longest ago is dropped, and its downloaded file with it.
	 */
	public AudioCacheMap(final int capacity, final DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= capacity)
				{
					return false;
				}
				if (eldest.getValue().saved && (eldest.getValue().fileName != null))
				{
					String path = new File(getCachePath(), eldest.getValue().fileName).getPath();
					boolean success = new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null)
					{
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	private CacheItem obtain(final String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private static CacheItem copy(final CacheItem item)
	{
		CacheItem ret = new CacheItem();
		ret.fileName = item.fileName;
		ret.saved = item.saved;
		ret.status = item.status;
		ret.progress = item.progress;
		return ret;
	}

	public synchronized boolean contains(final String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isDownloaded(final String key)
	{
		CacheItem item = items.get(key);
		return (item != null) && item.saved;
	}

	/**
	 * A copy of the entry, or an empty one for an unknown key.
	 */
	public synchronized CacheItem getItem(final String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? copy(item) : CacheItem.empty();
	}

	public synchronized CacheItem.CacheStatus getStatus(final String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
	}

	public synchronized int getProgress(final String key)
	{
		CacheItem item = items.get(key);
		return (item != null) ? item.progress : 0;
	}

	public synchronized String getFileName(final String key)
	{
		CacheItem item = items.get(key);
		return ((item != null) && (item.fileName != null)) ? item.fileName : "";
	}

	/**
	 * The file of the entry keyed by URI. The list screens pass the entry's file name instead, so
	 * a plain file name gives its place in the cache folder too. Anything else gives "".
	 */
	public synchronized String getFilePath(final String key)
	{
		CacheItem item = items.get(key);
		String name = (item != null) ? item.fileName : key;
		if ((name == null) || (name.length() == 0) || (!name.equals(new File(name).getName())))
		{
			return "";
		}
		return new File(getCachePath(), name).getPath();
	}

	/**
	 * The app's own folder on the external storage, where Context.getExternalFilesDir puts it.
	 */
	public String getCachePath()
	{
		return new File(Environment.getExternalStorageDirectory(), "Android/data/philosophy.quotes.dubapps/files/audio_cache").getPath();
	}

	/**
	 * A file in the cache folder named after the URI's file, with the URI's hash in front, so that
	 * two podcasts' "episode1.mp3" do not meet.
	 */
	public String createFilePath(final String key)
	{
		String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
		return new File(getCachePath(), name).getPath();
	}

	public synchronized void setPath(final String key, final String path)
	{
		obtain(key).fileName = new File(path).getName();
	}

	public synchronized void setStatus(final String key, final CacheItem.CacheStatus status)
	{
		obtain(key).status = status;
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setDownloaded(final String key, final boolean downloaded)
	{
		obtain(key).saved = downloaded;
	}

	public synchronized void setProgress(final String key, final int progress)
	{
		obtain(key).progress = progress;
	}

	public synchronized void setItemState(final String key, final int progress, final CacheItem.CacheStatus status)
	{
		obtain(key).progress = progress;
		setStatus(key, status);
	}

	/**
	 * The other map's entries replace those of this one under the same keys.
	 */
	public void merge(final AudioCacheMap other)
	{
		Map<String, CacheItem> entries = new LinkedHashMap<>();
		synchronized (other)
		{
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
			{
				entries.put(entry.getKey(), copy(entry.getValue()));
			}
		}
		synchronized (this)
		{
			items.putAll(entries);
		}
	}

	/**
	 * Reads the entries of a cache file written by writeTo.
	 */
	public synchronized void readFrom(final File file) throws IOException
	{
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.readFully(bytes);
			JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
			for (Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject entry = json.getJSONObject(key);
				CacheItem item = obtain(key);
				item.fileName = entry.optString("fileName", null);
				item.saved = entry.getBoolean("saved");
				item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
				item.progress = entry.getInt("progress");
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException("bad cache file " + file, e);
		}
	}

	/**
	 * Writes the entries as one JSON object keyed by URI.
	 */
	public synchronized void writeTo(final File file) throws IOException
	{
		JSONObject json = new JSONObject();
		try
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
					.put("fileName", item.fileName)
					.put("saved", item.saved)
					.put("status", item.status.name())
					.put("progress", item.progress));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
}
