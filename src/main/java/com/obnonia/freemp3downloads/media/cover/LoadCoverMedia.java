/*
 * Loads album artwork for the player screen in the background and falls back to an image found by
 * artist name. doInBackground asks CoverCacheMedia for an ALBUM_COVER_SIZE bitmap for idAlbum.
 * onPostExecute, run on the UI thread, shows that bitmap and stores it in the media cover cache
 * keyed by idAlbum. Failing that, it tries CachUtil.getBitmapFromUrl with the artist name, then a
 * plain drawable.
 */
package com.obnonia.freemp3downloads.media.cover;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.PlayerActivity;
import com.obnonia.freemp3downloads.api.SoundcloudAPI;
import com.obnonia.freemp3downloads.util.cache.CachUtil;
import com.obnonia.freemp3downloads.util.cache.ChashManager;
import com.obnonia.freemp3downloads.util.cache.CoverCacheMedia;

public class LoadCoverMedia extends AsyncTask<Void, Void, Void> {


    private static final String TAG = "LoadCoverMedia";

    private volatile Bitmap bmp;
    private PlayerActivity ctx;
    private Long idAlbum;
    private ImageView mCover;
    private String artistName;

    public LoadCoverMedia(PlayerActivity ctx, ImageView cover, Long idAlbum, String artistName) {
        this.mCover = cover;
        this.idAlbum = idAlbum;
        this.ctx = ctx;
        this.artistName = artistName;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {
        bmp = CoverCacheMedia.getArtworkQuick(ctx, idAlbum, SoundcloudAPI.ALBUM_COVER_SIZE, SoundcloudAPI.ALBUM_COVER_SIZE);
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        if(bmp != null) {
            mCover.setImageBitmap(bmp);
            ChashManager.getCoverCacheMedia(ctx).put(idAlbum, bmp);
            Log.d(TAG, "onPostExecute put id: " + idAlbum);
        } else {
            // This fallback runs inside onPostExecute, so unlike the album lookup it happens on
            // the UI thread.
            bmp = CachUtil.getBitmapFromUrl(artistName);
            if(bmp == null) {
                mCover.setBackgroundResource(R.drawable.ic_white);
            }else {

                mCover.setImageBitmap(bmp);
            }
        }
    }
}
