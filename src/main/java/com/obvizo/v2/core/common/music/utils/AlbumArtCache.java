/*
 * Decodes album art from local file paths once and keeps the bitmaps in a lazily created,
 * process-wide LRU cache.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Keeps the album art decoded from local files, so that each image is decoded once
 */
public class AlbumArtCache {

	private static AlbumArtCache mInstance;

	/**
	 * Without an overridden sizeOf, the limit counts entries: at most 20 bitmaps, the least
	 * recently used dropped first.
	 */
	private final LruCache<String, Bitmap> mBigImages = new LruCache<>(20);

	/**
	 * Gets the cache.
	 *
	 * @return the single instance
	 */
	public static synchronized AlbumArtCache getInstance() {
		if (mInstance == null)
			mInstance = new AlbumArtCache();
		return mInstance;
	}

	/**
	 * Gets the image at a local file path.
	 *
	 * @param path the file path
	 * @return the image, or null when the file cannot be decoded
	 */
	public Bitmap getBigImage(String path) {
		Bitmap bitmap = mBigImages.get(path);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(path);
			// Failed decodes are not cached, so a bad path is decoded again on every call.
			if (bitmap != null)
				mBigImages.put(path, bitmap);
		}
		return bitmap;
	}
}
