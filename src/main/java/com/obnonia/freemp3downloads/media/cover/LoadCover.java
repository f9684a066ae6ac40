/*
 * Downloads remote artwork off the UI thread and shows it in an ImageView. doInBackground fetches
 * and scales the bitmap into the volatile bmp field. AsyncTask then runs onPostExecute on the UI
 * thread, which displays that bitmap and caches it under artworkUrl. If no bitmap arrived, it
 * falls back to a small cached cover and then to a plain drawable.
 */
package com.obnonia.freemp3downloads.media.cover;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.BaseActivity;
import com.obnonia.freemp3downloads.api.SoundcloudAPI;
import com.obnonia.freemp3downloads.util.cache.ChashManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * artworkUrl is used as an image URL to download and also as the cache key.
 */
public class LoadCover extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "LoadCoverMedia";

    private volatile Bitmap bmp;
    private BaseActivity ctx;
    private ImageView mCover;
    private String artworkUrl;

    public LoadCover(BaseActivity ctx, ImageView cover, String artworkUrl) {
        this.mCover = cover;
        this.ctx = ctx;
        this.artworkUrl = artworkUrl;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {
        if(!TextUtils.isEmpty(artworkUrl)) {
            // request the larger artwork variant
            String largeArtworkUrl = artworkUrl.replace("-large","-t500x500");
            InputStream inputStream = null;
            try{
                URL myFileUrl = new URL(largeArtworkUrl);
                inputStream = myFileUrl.openConnection().getInputStream();
                Bitmap mBmp = BitmapFactory.decodeStream(inputStream);
                // decodeStream gives null for undecodable data, which leaves bmp null and sends
                // onPostExecute down the fallback path. Otherwise the image is forced to an
                // ALBUM_COVER_SIZE square, ignoring its aspect ratio.
                if(mBmp != null)
                    bmp = Bitmap.createScaledBitmap(mBmp, SoundcloudAPI.ALBUM_COVER_SIZE, SoundcloudAPI.ALBUM_COVER_SIZE, true);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream on success and after either caught
                // exception.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        if(bmp != null) {
            mCover.setImageBitmap(bmp);
            ChashManager.getCoverCache(ctx).put(artworkUrl, bmp);
            Log.d(TAG, "onPostExecute put id: " + artworkUrl);
        } else {
            // Looks up the small remote cache by the URL's hashCode, not by the string key used in
            // the put above. An empty URL skips the lookup.
            bmp = TextUtils.isEmpty(artworkUrl) ? null
                    : ChashManager.getSmallRemoteCoverCache(ctx).get(artworkUrl.hashCode());
            if(bmp == null) {
                mCover.setBackgroundResource(R.drawable.ic_white);
            }else {
                mCover.setImageBitmap(bmp);
            }
        }
    }
}
