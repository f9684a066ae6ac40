/*
 * LRU cache of bitmaps keyed by string; the count argument is a byte budget because sizeOf charges
 * row bytes times height, so a 200x200 ARGB_8888 bitmap costs 800 * 200 = 160000.
 */
package com.obnonia.freemp3downloads.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class CoverCache extends LruCache<String, Bitmap> {

	private final Context mContext;
	private int mWidth;
	private int mHeight;

	public CoverCache(final Context context, int count, int width, int height) {
		super(count);
		mContext = context;

		mWidth = width;
		mHeight = width;
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getRowBytes() * value.getHeight();
	}

}
