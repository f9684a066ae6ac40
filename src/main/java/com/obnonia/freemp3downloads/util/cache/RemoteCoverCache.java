/*
 * LRU cache of bitmaps keyed by Integer; count is a byte budget because sizeOf returns row bytes
 * times height, and least recently used entries are evicted once the total exceeds it.
 */
package com.obnonia.freemp3downloads.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class RemoteCoverCache extends LruCache<Integer, Bitmap> {

	private final Context mContext;
	private int mWidth;
	private int mHeight;

	public RemoteCoverCache(final Context context, int count, int width, int height) {
		super(count);
		mContext = context;

		mWidth = width;
		mHeight = width;
	}

	@Override
	protected int sizeOf(Integer key, Bitmap value) {
		return value.getRowBytes()  * value.getHeight();
	}

}
