/*
 * Shows album-style track rows in the top-songs layout, with the banner interval fixed at 5.
 */
package com.obnonia.freemp3downloads.adapter;

import android.app.Activity;
import android.widget.AbsListView;

import com.evlelix.co.R;

public class TopSongsAdapter extends AlbumAdapter {

    public TopSongsAdapter(Activity context, AbsListView gridView) {
        super(context, gridView, 5);
        // Assigned after super returns; getView reads mLayoutId, so rows use this layout.
        mLayoutId = R.layout.row_top_songs;
    }

}
