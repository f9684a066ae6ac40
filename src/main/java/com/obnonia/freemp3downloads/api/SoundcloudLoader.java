/*
 * Loads one page of tracks for a fragment on a background thread. The class passed in chooses
 * which SoundcloudAPI call is made. The fragment supplies the offset and, on genre and search
 * screens, the genre or query text. Loading starts from onStartLoading only when content has been
 * flagged as changed, or when a caller forces it.
 */
package com.obnonia.freemp3downloads.api;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import com.obnonia.freemp3downloads.fragments.Artist;
import com.obnonia.freemp3downloads.fragments.GenreCurrent;
import com.obnonia.freemp3downloads.fragments.SearchResult;
import com.obnonia.freemp3downloads.fragments.TopSongs;
import com.obnonia.freemp3downloads.fragments.VKFragment;

import java.util.concurrent.CountDownLatch;

public class SoundcloudLoader<T> extends AsyncTaskLoader<T> {

    private static final String TAG = "VKLoader";

    private CountDownLatch latch;
    private SoundcloudAPI vk;
    private T result = null;
    private Class<?> clz;
    private VKFragment fragment;

    /**
     * Creating the SoundcloudAPI here also replaces the static wrapper that all SoundcloudAPI
     * instances share.
     */
    public SoundcloudLoader(Context context, Class<?> clz, VKFragment fragment) {
        super(context);
        this.clz = clz;
        this.fragment = fragment;
        vk = new SoundcloudAPI(context);
        this.latch = new CountDownLatch(1);
    }

    @Override
    protected void onStartLoading() {
        // takeContentChanged returns and clears the changed flag, so a restart without a prior
        // onContentChanged loads nothing; a fetch needs onContentChanged or forceLoad.
        if (takeContentChanged()) {
            forceLoad();
        }

    }

    @Override
    public T loadInBackground() {
        T result = null;
        Log.i(TAG, "loadInBackground() ");
        // The number of items the fragment already holds becomes the offset, so each load asks for
        // the page that follows them.
        int offset = fragment.getCountItems();

        // Class identity picks the request, and the fragment must be the matching subclass for the
        // casts below; any other class leaves the result null. The unchecked casts assume T is a
        // list of tracks.
        if (this.clz == TopSongs.class) {
            Log.i(TAG, "loadInBackground() TopSongs");
            result = (T) vk.getTopTracks(offset);

        } else if (this.clz == GenreCurrent.class) {
            GenreCurrent cur = (GenreCurrent) fragment;
            result = (T) vk.getGenreTracks(offset, cur.getGenre());

        } else if (this.clz == SearchResult.class) {
            SearchResult cur = (SearchResult) fragment;
            result = (T) vk.getSearchTracks(offset, cur.getQuery());
        } else if (this.clz == Artist.class) {
            result = (T) vk.getSearchTracks(offset, fragment.getQuery());
        }

        return result;
    }
}
