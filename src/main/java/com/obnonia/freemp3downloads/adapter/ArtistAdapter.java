/*
 * Binds Track rows like the album adapter, with two differences. Every row's image is loaded from
 * the single artistName given to the constructor instead of the track's own artwork. The download
 * button also shows whenever the track has a non-empty download URL. Each row shows genre, artist
 * name and a title numbered from one. Clicks on idle or failed buttons go to the download manager
 * together with the shared rotate animation.
 */
package com.obnonia.freemp3downloads.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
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

public class ArtistAdapter extends ArrayAdapter<Track> {
    protected static final String TAG = "AlbumAdapter";

    /**
     * Static, so it is shared by every instance and is readable in the super call. Assigning it
     * anywhere changes the layout for all ArtistAdapters.
     */
    protected static int mLayoutId = R.layout.row_album;
    protected AbsListView mGridView;

    protected LayoutInflater mInflater;
    protected RotateAnimation rotateAnim;

    private Context ctx;
    private DownloadManager downloadManager;
    /**
     * Must be nonzero while banners are shown, since getView takes position modulo this value.
     */
    private int bannerPos;

    private String artistName;

    public ArtistAdapter(Activity context, AbsListView gridView, int bannerPos, String artistName) {
        super(context, mLayoutId);
        this.mGridView = gridView;
        this.bannerPos = bannerPos;
        this.artistName = artistName;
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
        // A fresh row is inflated each time and convertView is never reused.
        View row = mInflater.inflate(mLayoutId, parent, false);
        RemoteImageView image = (RemoteImageView) row.findViewById(R.id.remoteImage);
        TextView songText = (TextView) row.findViewById(R.id.title);
        TextView albumText = (TextView) row.findViewById(R.id.album);
        TextView artistText = (TextView) row.findViewById(R.id.desc);
        ImageButton download = (ImageButton) row.findViewById(R.id.download);
        RelativeLayout banner = (RelativeLayout) row.findViewById(R.id.banner);
        Track track = getItem(position);
        // The same artistName string is passed for every position, so all rows request the same
        // image.
        image.setImageUrl(artistName, position, mGridView);

        albumText.setText(track.getGenreName());
        artistText.setText(track.getArtistName());
        songText.setText((position + 1) + ". " + track.getName());
        setDownloadImage(download, track);

        return row;
    }

    /**
     * The track comes from the view's tag, which setDownloadImage sets before it attaches this
     * listener.
     */
    private View.OnClickListener downloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            downloadManager.process((Track) v.getTag(), (ImageButton) v, rotateAnim);
        }
    };


    /**
     * TextUtils.isEmpty treats both null and "" as empty and hides the button in either case. When
     * a URL is present, the state picks the look. LOADING spins the rest icon, NOT_START and FAIL
     * show the download icon and are the only states given a click listener, and FINISHED shows a
     * check.
     */
    protected void setDownloadImage(ImageButton download, Track track) {

        String url = track.getDownloadUrl();
        if (TextUtils.isEmpty(url)) {
            download.setVisibility(View.GONE);
        } else {
            Log.d("|||", (download == null) + "  " + (download == null));
            download.setTag(track);
            download.clearAnimation();
            DownloadState state = downloadManager
                    .setDownloadState(track);
            switch (state) {
                case LOADING:
                    download.setBackgroundResource(R.drawable.ic_rest);
                    download.startAnimation(rotateAnim);
                    break;
                case NOT_START:
                case FAIL:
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
