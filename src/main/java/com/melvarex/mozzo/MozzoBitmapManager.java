package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Decodes and caches the bitmaps the screens draw, from resources, from the files folder and
 * from URLs, within MAX_SIZE bytes; a bitmap handed out is locked until its caller clears lock.
 */
public class MozzoBitmapManager {

	public static final MozzoBitmapManager instance = new MozzoBitmapManager();

	public int MAX_SIZE = 32 * 1024 * 1024;
	public int available = MAX_SIZE;
	public Context context;

	/**
	 * Access order (true): each get moves an entry to the end, so iteration runs least recently
	 * used first.
	 */
	private final LinkedHashMap<String, MozzoBitmap> cache = new LinkedHashMap<String, MozzoBitmap>(16, .75f, true);
	/**
	 * URLs being fetched. A second request for the same URL starts no thread, and its listener is
	 * never called.
	 */
	private final Set<String> loading = new HashSet<String>();

	/** Returns the drawable resource id decoded, or null when there is none such. */
	public synchronized MozzoBitmap getFromResources(int id) {
		if (id <= 0 || context == null)
			return null;
		// The prefixes "res:", "hd:" and "url:" keep the three sources from sharing a key.
		String key = "res:" + id;
		MozzoBitmap mb = cache.get(key);
		if (mb == null) {
			Bitmap bmp;
			try {
				bmp = BitmapFactory.decodeResource(context.getResources(), id);
			} catch (RuntimeException e) {
				return null;
			}
			mb = put(key, bmp);
			if (mb == null)
				return null;
		}
		mb.lock = true;
		return mb;
	}

	/** Decodes a file of the files folder (MozzoFileProxy); a new version of it is decoded again. */
	public synchronized MozzoBitmap getFromHD(String name) throws FileNotFoundException {
		File f = MozzoFileProxy.getFile(name);
		if (!f.exists())
			throw new FileNotFoundException(f.getAbsolutePath());
		// Modification time and length are part of the key, so a rewritten file decodes anew. The
		// old entry stays until it is freed.
		String key = "hd:" + f.getAbsolutePath() + ":" + f.lastModified() + ":" + f.length();
		MozzoBitmap mb = cache.get(key);
		if (mb == null) {
			mb = put(key, BitmapFactory.decodeFile(f.getAbsolutePath()));
			if (mb == null)
				return null;
		}
		mb.lock = true;
		return mb;
	}

	/** Returns the bitmap when already loaded, else null and loads it: listener.bitmapLoaded follows. */
	public synchronized MozzoBitmap getBitmapFromURLAsync(final String url, final MozzoBitmapLoadListener listener) {
		final String key = "url:" + url;
		MozzoBitmap mb = cache.get(key);
		if (mb != null) {
			mb.lock = true;
			return mb;
		}
		if (loading.add(key)) {
			new Thread() {
				public void run() {
					Bitmap bmp = null;
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						InputStream in = conn.getInputStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
						conn.disconnect();
					} catch (Exception e) {
						bmp = null;
					}
					MozzoBitmap loaded;
					// put and loading are guarded by the manager's lock, which this thread does
					// not hold yet.
					synchronized (MozzoBitmapManager.this) {
						loading.remove(key);
						loaded = put(key, bmp);
					}
					// A failed download or decode calls no listener.
					if (loaded != null)
						listener.bitmapLoaded(loaded);
				}
			}.start();
		}
		return null;
	}

	/** Frees unlocked bitmaps, least recently used first, until size bytes are available; -1 frees them all. */
	public synchronized void freeUpSomeBmpSync(int size) {
		Iterator<Map.Entry<String, MozzoBitmap>> i = cache.entrySet().iterator();
		// Locked bitmaps are skipped, so this can end with less than size available.
		while (i.hasNext() && (size < 0 || available < size)) {
			MozzoBitmap mb = i.next().getValue();
			if (!mb.lock) {
				available += mb.bmp.getByteCount();
				i.remove();
			}
		}
	}

	/**
	 * Callers must hold the manager's lock. For example, a 1024x768 ARGB_8888 bitmap takes
	 * 3,145,728 of the 33,554,432 bytes.
	 */
	private MozzoBitmap put(String key, Bitmap bmp) {
		if (bmp == null)
			return null;
		int size = bmp.getByteCount();
		if (available < size)
			freeUpSomeBmpSync(size);
		MozzoBitmap mb = new MozzoBitmap(bmp);
		cache.put(key, mb);
		available -= size;
		return mb;
	}
}
