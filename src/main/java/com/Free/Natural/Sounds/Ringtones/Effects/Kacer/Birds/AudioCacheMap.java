/*
 * Keeps per-URL cache records in a bounded, access-ordered LinkedHashMap and saves them as JSON in
 * an app file. Every get, including those in the read methods and in item, moves the key to the
 * most recently used end. So removeEldestEntry always drops the longest untouched key and deletes
 * its file when it was cached. Setters create missing keys with CacheItem defaults, and only
 * setStatus notifies statusListener. writeFile emits entries from least to most recently used and
 * readFile re-inserts them in that order, so a save and reload keeps the eviction order.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Kacer.Birds;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: each URL mapped to its CacheItem. It holds at most size items; past that the
 * least recently used item is dropped, its cached file deleted and deleteListener told the result.
 * The map is shared with the saver and updater threads, so every access is synchronized.
 */
public class AudioCacheMap
{
	/**
	 * Receives each eviction that had a cached file: the key, the file path and whether
	 * File.delete succeeded.
	 */
	interface DeleteListener
	{
		void onDeleteResult(String key, String filePath, boolean deleted);
	}
	
	/**
	 * Stands for no cache at all.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	/**
	 * Called from setStatus only when the status really changes.
	 */
	AudioCacheProvider.StatusListener statusListener;
	DeleteListener deleteListener;
	
	// Kept in access order, so the eldest entry is the least recently used one
	private final LinkedHashMap<String, CacheItem> items;
	
	public AudioCacheMap(final int size, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// The third argument true selects access order rather than insertion order.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// The captured limit decides eviction: with size 3, the fourth insertion makes
				// size() 4 and evicts the eldest. With EMPTY's limit 0, every insertion is removed
				// at once, so EMPTY stays empty.
				if (size() <= size)
				{
					return false;
				}
				
				String path = pathOf(eldest.getValue());
				// Items never given a file name, or not marked cached, are dropped without
				// touching the disk.
				if (eldest.getValue().cached && path.length() > 0)
				{
					boolean deleted = new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null)
					{
						AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
					}
				}
				return true;
			}
		};
	}
	
	public synchronized boolean contains(String key)
	{
		// containsKey does not count as an access, so this check leaves the eviction order
		// unchanged.
		return items.containsKey(key);
	}
	
	public synchronized boolean isCached(String key)
	{
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}
	
	/**
	 * The cache folder and the item's file name, or "" when the item or its file name is unknown.
	 */
	public synchronized String getPath(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? pathOf(item) : "";
	}
	
	private String pathOf(CacheItem item)
	{
		return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
	}
	
	public synchronized String getFileName(String key)
	{
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}
	
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// The empty item is a new object outside the map, so changing it has no effect on the
		// cache.
		return item != null ? item : CacheItem.empty();
	}
	
	/**
	 * The folder on the external storage where the downloads go.
	 */
	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
	}
	
	/**
	 * A new file name, unique in the cache folder, with the extension of the URL.
	 */
	public String createFileName(String url)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		// Example: a URL ending in song.mp3 yields a random UUID plus .mp3; when the extension is
		// empty the name is just the UUID.
		return UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
	}
	
	public synchronized void setFileName(String key, String fileName)
	{
		item(key).fileName = fileName;
	}
	
	/**
	 * Tells statusListener when the status changes.
	 */
	public synchronized void setStatus(String key, CacheItem.Status status)
	{
		CacheItem item = item(key);
		if (item.status != status)
		{
			item.status = status;
			if (statusListener != null)
			{
				statusListener.onStatusChanged(key, status);
			}
		}
	}
	
	public synchronized void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}
	
	public synchronized void setSize(String key, int size)
	{
		item(key).size = size;
	}
	
	public synchronized void setSizeAndStatus(String key, int size, CacheItem.Status status)
	{
		// Both calls take this lock again, which Java allows, so the pair is atomic to other
		// threads.
		setSize(key, size);
		setStatus(key, status);
	}
	
	/**
	 * Other's items replace the items of the same keys.
	 */
	public synchronized void mergeFrom(AudioCacheMap other)
	{
		// Locks other too, so its entries cannot change during putAll. Insertions here count as
		// uses and may evict this map's eldest items.
		synchronized (other)
		{
			items.putAll(other.items);
		}
	}
	
	// The item of key, created when absent
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
	
	/**
	 * Reads the items of the app's file fileName into the map. A missing file throws
	 * FileNotFoundException, content that is no cache map an IOException.
	 */
	public synchronized void readFile(Context context, String fileName) throws IOException
	{
		try (InputStream in = context.openFileInput(fileName))
		{
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; )
			{
				text.write(buffer, 0, count);
			}
			
			JSONArray array = new JSONArray(text.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				// Items are re-inserted in file order. If the file holds more items than the map's
				// limit, the earliest ones are evicted during the read and their cached files
				// deleted.
				CacheItem item = item(object.getString("key"));
				item.fileName = object.getString("fileName");
				item.size = object.getInt("size");
				item.cached = object.getBoolean("cached");
				// A status name that matches no constant makes valueOf throw
				// IllegalArgumentException, which is rethrown below as an IOException.
				item.status = CacheItem.Status.valueOf(object.getString("status"));
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}
	
	/**
	 * Writes the map to the app's file fileName: a JSON array with one object per item, the least
	 * recently used first.
	 */
	public synchronized void writeFile(Context context, String fileName) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("key", entry.getKey())
						.put("fileName", item.fileName)
						.put("size", item.size)
						.put("cached", item.cached)
						.put("status", item.status.name()));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
	}
}
