/*
 * Binds Track items as artist tiles, showing the track's artwork URL as the image and the track's
 * name in the title view. Rows are recycled through a holder kept in each row's tag, so view
 * lookups happen once per inflated row.
 */
package com.obnonia.freemp3downloads.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.widget.RemoteImageView;

public class TopArtistAdapter extends ArrayAdapter<Track> {

    /**
     * Static and shared across instances, which lets the super constructor call use it.
     */
    protected static int mLayoutId = R.layout.row_top_artist;
    protected AbsListView mGridView;

    protected LayoutInflater mInflater;

    public TopArtistAdapter(Activity context, AbsListView gridView) {
        super(context, mLayoutId);
        this.mGridView = gridView;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;
        // Only a new row needs inflating and view lookups; the layout's desc view is neither held
        // nor filled.
        if (row == null) {
            holder = new ViewHolder();
            row = mInflater.inflate(mLayoutId, parent, false);
            holder.image = (RemoteImageView) row.findViewById(R.id.remoteImage);
            holder.artistText = (TextView) row.findViewById(R.id.title);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        Track artist = getItem(position);
        // Set on every bind, recycled rows included, before the new URL.
        holder.image.setDefaultImage(R.drawable.ic_white);
        holder.image.setImageUrl(artist.getArtworkUrl(), position, mGridView);
        holder.artistText.setText(artist.getName());
        return row;
    }

    static class ViewHolder {
        RemoteImageView image;
        TextView artistText;
    }

}
