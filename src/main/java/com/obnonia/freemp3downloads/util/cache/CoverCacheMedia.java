package com.obnonia.freemp3downloads.util.cache;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Album covers of the phone's own music, keyed by MediaStore album id.
 */
public class CoverCacheMedia extends LruCache<Long, Bitmap> {

	private static final String TAG = "CoverCacheMedia";
	private static final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

	private final Context mContext;
	private int mWidth;
	private int mHeight;

	public CoverCacheMedia(final Context context, int count, int width, int height) {
		super(count);
		mContext = context;

		mWidth = width;
		mHeight = height;
	}

	/**
	 * Weighs each entry by its pixel byte count, so count is a byte limit.
	 */
	@Override
	protected int sizeOf(Long key, Bitmap value) {
		return value.getRowBytes() * value.getHeight();
	}

	/**
	 * Returns the cached cover, else reads the album art from the MediaStore and caches it, else
	 * null.
	 */
	public Bitmap getCover(long albumId) {
		Bitmap bmp = get(albumId);
		if (bmp == null) {
			bmp = getArtworkQuick(mContext, albumId, mWidth, mHeight);
			if (bmp != null) {
				put(albumId, bmp);
			}
		}
		return bmp;
	}

	/**
	 * Decodes the album art of albumId scaled to w x h, or returns null when the album has no art
	 * or it cannot be read.
	 */
	public static Bitmap getArtworkQuick(Context context, long albumId, int w, int h) {
		ContentResolver res = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
		ParcelFileDescriptor fd = null;
		try {
			fd = res.openFileDescriptor(uri, "r");
			if (fd == null) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}

			// The largest power of two that still leaves at least w x h pixels.
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= w
					&& options.outHeight / (sampleSize * 2) >= h) {
				sampleSize *= 2;
			}
			options.inSampleSize = sampleSize;
			options.inJustDecodeBounds = false;

			Bitmap bmp = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
			if (bmp != null && (bmp.getWidth() != w || bmp.getHeight() != h)) {
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
				if (scaled != bmp) {
					bmp.recycle();
				}
				bmp = scaled;
			}
			return bmp;
		} catch (FileNotFoundException e) {
			return null;
		} catch (Exception e) {
			Log.d(TAG, "getArtworkQuick " + albumId + ": " + e);
			return null;
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

}
