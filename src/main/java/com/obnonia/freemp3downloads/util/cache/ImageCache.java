package com.obnonia.freemp3downloads.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageCache extends LruCache<String, Bitmap> {

	private final Context mContext;

	/**
	 * Takes an eighth of the memory the VM may use, counted in bytes.
	 */
	public ImageCache(final Context context) {
		super((int) (Runtime.getRuntime().maxMemory() / 8));
		mContext = context;
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		return value.getRowBytes() * value.getHeight();
	}

}
