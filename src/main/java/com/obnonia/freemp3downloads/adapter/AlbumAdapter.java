/*
 * Builds rows for Track items, filling artwork, genre, user name and a numbered title, then sets
 * up a download button from the track's current download state. Clicking an idle or failed button
 * sends the track, the button and the shared rotate animation to the download manager. A subclass
 * can change mLayoutId to use a different row layout and still reuse this binding.
 */
package com.obnonia.freemp3downloads.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.download.DownloadManager;
import com.obnonia.freemp3downloads.download.DownloadState;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.widget.RemoteImageView;

public class AlbumAdapter extends ArrayAdapter<Track> {
    protected static final String TAG = "AlbumAdapter";

    /** The row layout; a subclass may set its own in its constructor. */
    protected int mLayoutId = R.layout.row_album;
    /**
     * Passed with each position to the image view when artwork is loaded.
     */
    protected AbsListView mGridView;

    protected LayoutInflater mInflater;
    /**
     * Loaded once per adapter and shared by every row whose button is animating.
     */
    protected RotateAnimation rotateAnim;

    private Context ctx;
    private DownloadManager downloadManager;
    /**
     * Used as the divisor in getView's banner check, so it must be nonzero while banners are shown
     * or the modulo throws ArithmeticException.
     */
    private int bannerPos;

    public AlbumAdapter(Activity context, AbsListView gridView, int bannerPos) {
        super(context, R.layout.row_album);
        this.mGridView = gridView;
        this.bannerPos = bannerPos;
        this.downloadManager = DownloadManager.getInstance();
        this.ctx = context;
        mInflater = LayoutInflater.from(context);
        rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(context, R.anim.rotate);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (App.isShowBanners() && position % bannerPos == 0) {
            // no banner row is inserted
        }
        // convertView is ignored and a new row is inflated on every call, so no listener, tag or
        // animation carries over from an earlier row.
        View row = mInflater.inflate(mLayoutId, parent, false);
        RemoteImageView image = (RemoteImageView) row.findViewById(R.id.remoteImage);
        TextView songText = (TextView) row.findViewById(R.id.title);
        TextView albumText = (TextView) row.findViewById(R.id.album);
        TextView artistText = (TextView) row.findViewById(R.id.desc);
        ImageButton download = (ImageButton) row.findViewById(R.id.download);
        RelativeLayout banner = (RelativeLayout) row.findViewById(R.id.banner);
        Track track = getItem(position);
        image.setImageUrl(track.getArtworkUrl(), position, mGridView);

        albumText.setText(track.getGenreName());
        artistText.setText(track.getUserName());
        // Numbering starts at one: position 0 shows "1. " before the track name.
        songText.setText((position + 1) + ". " + track.getName());
        setDownloadImage(download, track);

        return row;
    }

    /**
     * Reads the track back from the button's tag, which setDownloadImage sets before it attaches
     * this listener.
     */
    private View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            downloadManager.process((Track) v.getTag(), (ImageButton) v, rotateAnim);
        }
    };


    /**
     * A track that is not downloadable has its button hidden. Otherwise the track is stored as the
     * tag, any running animation is cleared, and the returned state picks the look. LOADING spins
     * the rest icon, FAIL and NOT_START show the download icon and accept clicks, and FINISHED
     * shows a check. Only FAIL and NOT_START get the click listener, so tapping a loading or
     * finished button does nothing.
     */
    protected void setDownloadImage(ImageButton download, Track track) {

        if (!track.isDownloadable()) {
            download.setVisibility(View.GONE);
        } else {
            download.setTag(track);
            download.clearAnimation();

            DownloadState state = downloadManager
                    .setDownloadState(track);
            switch (state) {
                case LOADING:
                    download.setBackgroundResource(R.drawable.ic_rest);
                    download.startAnimation(rotateAnim);
                    break;
                case FAIL:
                case NOT_START:
                    download.setOnClickListener(downloadListener);
                    download.setBackgroundResource(R.drawable.ic_download);
                    break;
                case FINISHED:
                    download.setBackgroundResource(R.drawable.ic_check);
                    break;
                default:
                    break;
            }
        }

    }

}
