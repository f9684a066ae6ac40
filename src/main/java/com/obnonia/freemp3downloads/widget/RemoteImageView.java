package com.obnonia.freemp3downloads.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.media.cover.LastFMApi;
import com.obnonia.freemp3downloads.util.cache.CachUtil;
import com.obnonia.freemp3downloads.util.cache.ChashManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ImageView that shows an image loaded off the main thread. The string given is either an image
 * address (starting with "http") or an artist name, whose image address is asked from Last.fm.
 * Loaded bitmaps go into the small remote cover cache keyed by the string's hashCode(); bitmaps
 * loaded for an artist name are also written to CachUtil's disk cache under that name.
 */
public class RemoteImageView extends ImageView {

    private static final String TAG = "RemoteImageView";

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mDefaultImage = R.drawable.ic_white;

    /**
     * The string this view currently wants to show. A finished load is shown only if it was
     * started for this same string.
     */
    private volatile String mUrl;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDefaultImage(int res) {
        mDefaultImage = res;
    }

    /**
     * Shows the default image and drops the wish for any load still running.
     */
    public void setDefaultPlaceholder() {
        mUrl = null;
        super.setImageResource(mDefaultImage);
    }

    /**
     * A bitmap set from outside replaces whatever load is still running.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        mUrl = null;
        super.setImageBitmap(bm);
    }

    public void setImageUrl(String url) {
        setImageUrl(url, -1, null);
    }

    /**
     * With a listView, the loaded bitmap is shown only while the row at position is still
     * visible; it goes into the caches either way.
     */
    public void setImageUrl(final String url, final int position, final AbsListView listView) {
        setDefaultPlaceholder();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        mUrl = url;

        Bitmap cached = ChashManager.getSmallRemoteCoverCache(getContext()).get(url.hashCode());
        if (cached != null) {
            super.setImageBitmap(cached);
            return;
        }

        final Context ctx = getContext().getApplicationContext();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp;
                try {
                    bmp = load(ctx, url);
                } catch (Exception e) {
                    Log.d(TAG, "cannot load " + url + ": " + e);
                    return;
                }
                if (bmp == null) {
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(mUrl)) {
                            return;
                        }
                        if (listView != null && !isVisible(listView, position)) {
                            Log.d(TAG, "row " + position + " is not visible, skip");
                            return;
                        }
                        RemoteImageView.super.setImageBitmap(bmp);
                    }
                });
            }
        });
    }

    private static boolean isVisible(AbsListView listView, int position) {
        int listPosition = position;
        if (listView instanceof ListView) {
            // Adapter positions come after the header rows of the list.
            listPosition += ((ListView) listView).getHeaderViewsCount();
        }
        return listPosition >= listView.getFirstVisiblePosition()
                && listPosition <= listView.getLastVisiblePosition();
    }

    private static boolean isAddress(String url) {
        return url.startsWith("http");
    }

    /**
     * Runs off the main thread. Returns null when no image could be had.
     */
    private static Bitmap load(Context ctx, String key) {
        Bitmap bmp = ChashManager.getSmallRemoteCoverCache(ctx).get(key.hashCode());
        if (bmp != null) {
            return bmp;
        }

        String address = key;
        if (!isAddress(key)) {
            if (key.indexOf('/') < 0) {
                bmp = CachUtil.getBitmapFromUrl(key);
                if (bmp != null) {
                    ChashManager.getSmallRemoteCoverCache(ctx).put(key.hashCode(), bmp);
                    return bmp;
                }
            }
            address = LastFMApi.getSmallCoverUrlArtist(key);
            if (TextUtils.isEmpty(address)) {
                Log.d(TAG, "no image address for " + key);
                return null;
            }
        }

        bmp = download(address);
        if (bmp == null) {
            return null;
        }
        ChashManager.getSmallRemoteCoverCache(ctx).put(key.hashCode(), bmp);
        if (!isAddress(key) && key.indexOf('/') < 0) {
            saveToDisk(key, bmp);
        }
        return bmp;
    }

    private static Bitmap download(String address) {
        InputStream in = null;
        try {
            in = new URL(address).openConnection().getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (bmp == null) {
                Log.d(TAG, "cannot decode " + address);
            }
            return bmp;
        } catch (IOException e) {
            Log.d(TAG, "cannot load " + address + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Writes the bitmap where CachUtil.getBitmapFromUrl(name) reads it back.
     */
    private static void saveToDisk(String name, Bitmap bmp) {
        String path = CachUtil.getDirectory(name) + "/" + CachUtil.convertUrlToFileName(name);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.d(TAG, "cannot write " + path + ": " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
