/*
 * Holds process-wide cover and image caches in static fields. init creates each cache only while
 * its field is null, so repeated calls keep existing contents. The getters return null until init
 * has run.
 */
package com.obnonia.freemp3downloads.util.cache;

import android.content.Context;

import com.obnonia.freemp3downloads.api.SoundcloudAPI;

public class ChashManager {

	private static ImageCache sImageCache = null;
	private static CoverCache sCoverCache = null;
	private static CoverCacheMedia sCoverCacheMedia = null;
	private static CoverCacheMedia sSmallCoverCache = null;
	private static RemoteCoverCache sSmallRemoteCoverCache = null;
	private static final int MB = 1024 * 1024;
	private static final int maxMemory = MB;



	public static CoverCacheMedia getSmallCoverCache(final Context pCtx) {
		return sSmallCoverCache;
	}

	public static CoverCache getCoverCache(final Context pCtx) {
		return sCoverCache;
	}

	public static CoverCacheMedia getCoverCacheMedia(final Context pCtx) {
		return sCoverCacheMedia;
	}

	public static ImageCache getImageCache(final Context pCtx) {
		return sImageCache;
	}

	public static RemoteCoverCache getSmallRemoteCoverCache(final Context pCtx) {
		return sSmallRemoteCoverCache;
	}

	public static void init(final Context pCtx) {

		if (sCoverCache == null) {
			// The 10 * MB budget is in bytes, because CoverCache.sizeOf measures bitmaps in bytes:
			// 10 * 1048576 = 10485760.
			sCoverCache = new CoverCache(pCtx, 10 * MB, SoundcloudAPI.ALBUM_COVER_SIZE, SoundcloudAPI.ALBUM_COVER_SIZE);
		}

		if (sCoverCacheMedia == null) {
			sCoverCacheMedia = new CoverCacheMedia(pCtx, 10 * MB, SoundcloudAPI.ALBUM_COVER_SIZE, SoundcloudAPI.ALBUM_COVER_SIZE);
		}
		if (sSmallCoverCache == null) {
			// Uses the same media cache type as the field above, but with 200 by 200 dimensions
			// for small covers.
			sSmallCoverCache = new CoverCacheMedia(pCtx, 10 * MB, 200, 200);
		}

		if (sImageCache == null) {
			sImageCache = new ImageCache(pCtx);
		}

		if (sSmallRemoteCoverCache == null) {
			sSmallRemoteCoverCache = new RemoteCoverCache(pCtx, 10 * MB, 200, 200);
		}
	}


	
	/**
	 * Only clears the static references, so contents are lost for callers here, and init must run
	 * again before the getters return caches.
	 */
	public static void clean(){
		sCoverCache = null;
		sCoverCacheMedia = null;
		sImageCache = null;
		sSmallCoverCache = null;
		sSmallRemoteCoverCache = null;
	}


}
