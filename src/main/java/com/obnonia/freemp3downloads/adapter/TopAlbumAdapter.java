/*
 * Binds Album items into rows of a fixed layout. Each row's image and two text views are cached in
 * a holder kept as the row's tag, so recycled rows skip the view lookups. Every bind sets the
 * default drawable, then the album's artwork URL, title and user name.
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
import com.obnonia.freemp3downloads.model.Album;
import com.obnonia.freemp3downloads.widget.RemoteImageView;

public class TopAlbumAdapter extends ArrayAdapter<Album> {

    /**
     * Static, so it is shared by every instance and readable in the super call before instance
     * fields are set.
     */
    protected static int mLayoutId = R.layout.row_top_album;
    protected AbsListView mGridView;

    protected LayoutInflater mInflater;

    public TopAlbumAdapter(Activity context, AbsListView gridView) {
        super(context, mLayoutId);
        this.mGridView = gridView;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View row = convertView;
        // A new row has its views looked up once; a recycled row returns the holder stored here.
        if (row == null) {
            holder = new ViewHolder();
            row = mInflater.inflate(mLayoutId, parent, false);
            holder.image = (RemoteImageView) row.findViewById(R.id.remoteImage);
            holder.albumText = (TextView) row.findViewById(R.id.title);
            holder.artistText = (TextView) row.findViewById(R.id.desc);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        Album album = getItem(position);
        // Runs on every bind, recycled rows included, before the new URL is given.
        holder.image.setDefaultImage(R.drawable.ic_white);
        holder.image.setImageUrl(album.getArtworkUrl(), position, mGridView);
        holder.albumText.setText(album.getTitle());
        holder.artistText.setText(album.getUserName());
        return row;
    }

    static class ViewHolder {
        RemoteImageView image;
        TextView albumText;
        TextView artistText;
    }

}
