/*
 * Drives the player screen for the shared player engine. It shows the current track's text, cover,
 * elapsed and total time and a seek bar, and passes play, pause, seek, skip, shuffle and repeat
 * taps to that engine. onResume registers the download-done receiver and the engine listener, and
 * onPause removes both, so their callbacks reach the views only between those two calls. Each
 * track change refreshes the labels, the cover, the download button and the seek bar range. The
 * download, favorite and share buttons check the track's path and download state, and offer a
 * download when no file is known. The static launch method reorders a track list so the chosen
 * track plays first, then hands it to the engine.
 */
package com.obnonia.freemp3downloads.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ironsource.mobilcore.MobileCore;
import com.evlelix.co.R;
import com.obnonia.freemp3downloads.ads.SmallBanner;
import com.obnonia.freemp3downloads.download.DownloadManager;
import com.obnonia.freemp3downloads.download.DownloadService;
import com.obnonia.freemp3downloads.download.DownloadState;
import com.obnonia.freemp3downloads.fragments.Album;
import com.obnonia.freemp3downloads.fragments.Artist;
import com.obnonia.freemp3downloads.fragments.BaseFragment;
import com.obnonia.freemp3downloads.media.cover.LoadCover;
import com.obnonia.freemp3downloads.media.cover.LoadCoverMedia;
import com.obnonia.freemp3downloads.media.player.OnSeekToListenerImp;
import com.obnonia.freemp3downloads.media.player.PlayerEngine;
import com.obnonia.freemp3downloads.media.player.PlayerEngineListener;
import com.obnonia.freemp3downloads.media.player.Playlist;
import com.obnonia.freemp3downloads.media.player.Playlist.PlaylistPlaybackMode;
import com.obnonia.freemp3downloads.media.player.SeekToMode;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.settings.Settings;
import com.obnonia.freemp3downloads.util.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends BaseActivity, which supplies the actionBar and isSkipActionBar members and the menu
 * hooks overridden below.
 */
public class PlayerActivity extends BaseActivity {


    private final static String TAG = "PlayerActivity";
    private TextView mArtistTextView;

    private TextView mAlbumTextView;
    private TextView mSongTextView;

    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;

    private ImageButton mPlayImageButton;
    private ImageButton mNextImageButton;
    private ImageButton mPrevImageButton;

    private ImageButton mShuffleImageButton;
    private ImageButton mRepeatImageButton;

    private ImageButton mFavorite;
    private ImageButton mShare;
    private ImageButton mDownload;

    private SeekBar mProgressBar;
    /**
     * Set only in onCreate when the device is in landscape; it also decides whether the action bar
     * title is touched.
     */
    private boolean isLandscapeMode;

    /**
     * Spin animation loaded in onCreate and shared by the download listener, the need-download
     * dialog and initDownloadButton to mark a download in progress; it is null until onCreate
     * runs.
     */
    protected RotateAnimation rotateAnim;

    /**
     * Singleton captured when the activity is constructed; initDownloadButton uses it to find the
     * manager's copy of a track.
     */
    private DownloadManager downloadManager = DownloadManager.getInstance();

    public static volatile Bitmap lastBitmap;
    public static volatile Long lastAlbumId;
    /**
     * Static, so it is loaded once and shared by later instances; showCover sets it before each
     * cover load so the previous track's art does not stay on screen.
     */
    public static Drawable placeholder;

    private App app = App.getInstance();
    private boolean isRunLyricsRequest;

    /**
     * Handlers call this each time instead of caching the result, so they act on whatever engine
     * the App singleton holds at that moment.
     */
    @Override
    protected PlayerEngine getPlayerEngine() {
        return App.getInstance().getPlayerEngineInterface();
    }

    /**
     * Attached only in the downloadable branch of initDownloadButton, which also stores the track
     * as the button's tag; the cast to Track relies on that tag.
     */
    private View.OnClickListener downloadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "downloadListener " + v.getTag());
            DownloadManager.getInstance().process((Track) v.getTag(), (ImageButton) v, rotateAnim);
        }
    };

    private IntentFilter mBroadcastFilter = new IntentFilter(DownloadService.ACTION_DONE);
    /**
     * Registered in onResume and unregistered in onPause. The spin always stops. Success shows the
     * check icon, cancel or error restore the download icon, and any other code, including the -1
     * default when the extra is missing, leaves the icon as it is.
     */
    private BroadcastReceiver mDownloadDoneReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");

            int resultCode = intent.getIntExtra(DownloadService.RESULT_CODE, -1);
            mDownload.clearAnimation();
            switch (resultCode) {
                case DownloadService.RESULT_OK:
                    mDownload.setBackgroundResource(R.drawable.ic_check);
                    break;
                case DownloadService.RESULT_CANCELLED:
                    Log.d(TAG, "onReceive cancelled");
                    mDownload.setBackgroundResource(R.drawable.ic_download);
                    break;
                case DownloadService.RESULT_ERROR:
                    Log.d(TAG, "onReceive error");
                    mDownload.setBackgroundResource(R.drawable.ic_download);
                    break;
            }

        }
    };

    /**
     * Toggles on the engine's current state rather than on the button's icon, so a stale icon
     * cannot send the wrong command.
     */
    private View.OnClickListener mPlayOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (getPlayerEngine().isPlaying()) {
                getPlayerEngine().pause();
            } else {
                getPlayerEngine().play();
            }

        }
    };


    /**
     * These listeners are built while the activity object is constructed, before onCreate, so they
     * receive the engine App returns at that moment.
     */
    private OnSeekToListenerImp mOnForwardTouchListener = new OnSeekToListenerImp(this, getPlayerEngine(), SeekToMode.EForward);

    private OnSeekToListenerImp mOnRewindTouchListener = new OnSeekToListenerImp(this, getPlayerEngine(), SeekToMode.ERewind);

    /**
     * Flips only the shuffle half of the mode and keeps repeat as it was: NORMAL goes to SHUFFLE
     * and back, REPEAT goes to SHUFFLE_AND_REPEAT and back. Turning shuffle on also reshuffles the
     * playlist.
     */
    private View.OnClickListener mShuffleOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d("SHUFFLE ", getPlayerEngine().getPlaybackMode().toString());
            switch (getPlayerEngine().getPlaybackMode()) {
                case NORMAL:
                    getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.SHUFFLE);
                    mShuffleImageButton.setImageResource(R.drawable.shuffle_active);
                    shufflePlaylist(true);
                    break;
                case SHUFFLE:
                    getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.NORMAL);
                    mShuffleImageButton.setImageResource(R.drawable.shuffle_inactive);
                    break;
                case REPEAT:
                    getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
                    mShuffleImageButton.setImageResource(R.drawable.shuffle_active);
                    shufflePlaylist(true);
                    break;
                case SHUFFLE_AND_REPEAT:
                    getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.REPEAT);
                    mShuffleImageButton.setImageResource(R.drawable.shuffle_inactive);
                    break;
            }
        }

        // Shuffles the playlist in place, then skips to index 0 so the first track of the new
        // order starts playing. Both callers pass true, and nothing happens when there is no
        // playlist.
        private void shufflePlaylist(boolean isActive) {
            Playlist pl = getPlayerEngine().getPlaylist();
            if (isActive && pl != null) {
                pl.shuffle();
                getPlayerEngine().skipTo(0);
            }
        }
    };

    /**
     * Mirror of the shuffle listener for the repeat half: NORMAL and REPEAT swap, SHUFFLE and
     * SHUFFLE_AND_REPEAT swap. The playlist's own repeat flag is set before the mode changes.
     */
    private View.OnClickListener mRepeatOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d("REPEAT ", getPlayerEngine().getPlaybackMode().toString());
            switch (getPlayerEngine().getPlaybackMode()) {
                case NORMAL:
                    setRepeat(true);
                    getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.REPEAT);
                    mRepeatImageButton.setImageResource(R.drawable.repeat_active);
                    break;
                case SHUFFLE:
                    setRepeat(true);
                    getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
                    mRepeatImageButton.setImageResource(R.drawable.repeat_active);
                    break;
                case REPEAT:
                    setRepeat(false);
                    getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.NORMAL);
                    mRepeatImageButton.setImageResource(R.drawable.repeat_inactive);
                    break;
                case SHUFFLE_AND_REPEAT:
                    setRepeat(false);
                    getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.SHUFFLE);
                    mRepeatImageButton.setImageResource(R.drawable.repeat_inactive);
                    break;
            }
        }

        // Requires the engine to have a playlist; no null check is made here.
        private void setRepeat(boolean b) {
            getPlayerEngine().getPlaylist().setRepeat(b);
        }
    };

    /**
     * Registered with App in onResume and cleared in onPause, so these callbacks update views only
     * while the screen is resumed.
     */
    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

        @Override
        public void onTrackChanged(Track track) {
            mArtistTextView.setText(track.getArtistName());
            mSongTextView.setText(track.getName());
            mAlbumTextView.setText(track.getAlbumName());

            mCurrentTimeTextView.setText(Helper.secondsToString(0));
            mTotalTimeTextView.setText(Helper.secondsToString(track.getDuration()));
            showCover(track);
            initButtons();

            mProgressBar.setProgress(0);
            mProgressBar.setMax(track.getDuration());

            if (getPlayerEngine() != null) {
                if (getPlayerEngine().isPlaying()) {
                    mPlayImageButton.setImageResource(R.drawable.pause);
                } else {
                    mPlayImageButton.setImageResource(R.drawable.play);
                }
            }

        }

        @Override
        public boolean onTrackStart() {
            mPlayImageButton.setImageResource(R.drawable.pause);
            return true;
        }

        @Override
        public void onTrackProgress(int seconds) {
            mCurrentTimeTextView.setText(Helper.secondsToString(seconds));
            mProgressBar.setProgress(seconds);
        }

        @Override
        public void onTrackPause() {
            mPlayImageButton.setImageResource(R.drawable.play);
        }

        @Override
        public void onTrackStop() {
            mPlayImageButton.setImageResource(R.drawable.play);
        }

        @Override
        public void onTrackBuffering(int percent) {
            int secondaryProgress = (int) ((percent / 100.0f) * mProgressBar.getMax());
            mProgressBar.setSecondaryProgress(secondaryProgress);
        }

        @Override
        public void onTrackStreamError() {
            Toast.makeText(PlayerActivity.this, R.string.msg_stream_error, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Shows the placeholder, then the cover: by album id for a local track, else from the
     * artwork URL.
     */
    private void showCover(Track track) {
        ImageView cover = (ImageView) findViewById(R.id.cover);
        cover.setImageDrawable(placeholder);
        String albumId = track.getAlbumId();
        // A local track with a blank album id falls through to the artwork URL branch.
        if (track.isLocal() && !TextUtils.isEmpty(albumId)) {
            new LoadCoverMedia(this, cover, Long.valueOf(albumId), track.getArtistName()).execute();
        } else {
            new LoadCover(this, cover, track.getArtworkUrl()).execute();
        }
    }

    @Override
    protected void menuLaunchAlbum() {


    }

    private void showLyrics(Track track) {

    }

    /**
     * Opens the artist screen for the selected track with its artist id, name and artwork URL;
     * nothing happens when there is no playlist or no selected track.
     */
    @Override
    protected void menuLaunchArtist() {
        Playlist pl = getPlayerEngine().getPlaylist();
        if (pl != null) {
            Intent intent = new Intent(PlayerActivity.this, ArtistActivity.class);
            Track track = pl.getSelectedTrack();
            if (track != null) {
                intent.putExtra(ArtistActivity.ARTIST_ID, track.getArtistId());
                intent.putExtra(ArtistActivity.ALBUM_IMAGE, track.getArtworkUrl());
                intent.putExtra(ArtistActivity.ARTIST_NAME, track.getArtistName());

                startActivity(intent);
            }
        }
    }

    /**
     * Window features must be requested before super.onCreate and setContentView, so the landscape
     * check runs first. isSkipActionBar is set before super.onCreate so it is already in place
     * when the base class's onCreate runs.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.i(App.TAG, "PlayerActivity.onCreate");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscapeMode = true;
            isSkipActionBar = true;
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        super.onCreate(savedInstanceState);
        if (placeholder == null) {
            placeholder = getResources().getDrawable(R.drawable.ic_white_big);
        }
        setContentView(R.layout.activity_player);

        // In landscape the action bar is skipped, so only portrait hides its title.
        if (!isLandscapeMode) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Loaded before any view wiring, because initButtons below can start it on the download
        // button.
        rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate);
        App.getInstance().setPlayerClass(App.PlayerClass.TRACK);

        mArtistTextView = (TextView) findViewById(R.id.artistName);
        mSongTextView = (TextView) findViewById(R.id.songName);
        mAlbumTextView = (TextView) findViewById(R.id.albumName);

        mCurrentTimeTextView = (TextView) findViewById(R.id.firstTime);
        mTotalTimeTextView = (TextView) findViewById(R.id.secondTime);

        mPlayImageButton = (ImageButton) findViewById(R.id.play_pause);
        mPlayImageButton.setOnClickListener(mPlayOnClickListener);

        mDownload = (ImageButton) findViewById(R.id.downloadButton);

        mFavorite = (ImageButton) findViewById(R.id.favorite);
        // Opens the add-to-playlist screen only when checkIsDownload passes and the state is
        // FINISHED. With an empty path and any other state, checkIsDownload has already shown the
        // download prompt. With an empty path while LOADING, the tap does nothing.
        mFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Playlist pl = getPlayerEngine().getPlaylist();
                if (pl != null) {
                    Track track = pl.getSelectedTrack();
                    // check there is file at sdcard
                    String path = track.getPath();
                    String name = track.getName();
                    DownloadState state = track.getState();
                    boolean isDownload = checkIsDownload(track, path, state);

                    if (isDownload && state == DownloadState.FINISHED) {
                        Intent intent = new Intent();
                        intent.setClass(PlayerActivity.this, AddToPlaylistActivity.class);
                        intent.putExtra(AddToPlaylistActivity.TRACK_NAME, name);
                        intent.putExtra(AddToPlaylistActivity.TRACK_PATH, path);
                        startActivity(intent);


                    }

                }
            }
        });

        mShare = (ImageButton) findViewById(R.id.share);
        // Uses the same gate as the favorite button, then offers the file as an audio stream
        // through the system chooser.
        mShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Playlist pl = getPlayerEngine().getPlaylist();
                if (pl != null) {
                    Track track = pl.getSelectedTrack();
                    // check there is file at sdcard
                    String path = track.getPath();
                    String name = track.getName();
                    DownloadState state = track.getState();
                    boolean isDownload = checkIsDownload(track, path, state);


                    if (isDownload && state == DownloadState.FINISHED) {

                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + path));
                        startActivity(Intent.createChooser(share, getResources().getString(R.string.msg_share_sound)));

                    }

                }
            }
        });

        mNextImageButton = (ImageButton) findViewById(R.id.next);
        // Next and previous take touch listeners rather than click listeners, so the seek helper
        // receives the raw press events in forward or rewind mode.
        mNextImageButton.setOnTouchListener(mOnForwardTouchListener);

        mPrevImageButton = (ImageButton) findViewById(R.id.previous);
        mPrevImageButton.setOnTouchListener(mOnRewindTouchListener);

        mProgressBar = (SeekBar) findViewById(R.id.seekBar);
        // Every touch event on the bar seeks to its progress in seconds times 1000, so progress 30
        // seeks to 30000. Returning false lets the SeekBar still handle the event and move its
        // thumb.
        mProgressBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SeekBar tmpSeekBar = (SeekBar) v;
                getPlayerEngine().seekTo(tmpSeekBar.getProgress() * 1000);
                return false;
            }
        });

        mShuffleImageButton = (ImageButton) findViewById(R.id.shuffle);
        mShuffleImageButton.setOnClickListener(mShuffleOnClickListener);

        mRepeatImageButton = (ImageButton) findViewById(R.id.repeat);
        mRepeatImageButton.setOnClickListener(mRepeatOnClickListener);

        // initTheme needs the play, previous and next buttons and the seek bar already found, so
        // it has to run after the findViewById calls above.
        initTheme();
        initButtons();

        // The medium banner is always requested; the smart banner is added only when
        // App.isShowBanners() is true.
        RelativeLayout bannerBig = (RelativeLayout) findViewById(R.id.bannerBig);
        SmallBanner smallBanner = new SmallBanner(this, bannerBig);
        smallBanner.showMediumBanner();

        if (App.isShowBanners()) {

            RelativeLayout banner = (RelativeLayout) this.findViewById(R.id.banner);
            SmallBanner smallBanner1 = new SmallBanner(this, banner);
            smallBanner1.showSmartBanner();

        }

        // Asks the ad library to show an interstitial each time onCreate runs.
        MobileCore.showInterstitial(this, null);
    }

    /**
     * Returns false only when the path is empty and the state is neither FINISHED nor LOADING, and
     * in that case shows the download dialog first. The NOT_START or FAIL test is already covered
     * by the first test. So an empty path with NOT_START, FAIL or null asks, an empty path with
     * FINISHED or LOADING just logs and returns true, and a non-empty path returns true without
     * checking that the file exists.
     */
    private boolean checkIsDownload(Track track, String path, DownloadState state) {
        if (TextUtils.isEmpty(path)) {
            // ask to download unless the track is finished or loading
            if (!(state == DownloadState.FINISHED || state == DownloadState.LOADING) || (state == DownloadState.NOT_START || state == DownloadState.FAIL)) {
                showDialogNeedDownload(track);
                return false;
            } else {
                Log.d("|||", "Favorite is path null");
            }
        }
        return true;
    }

    /**
     * The receiver is registered before the early return below, so onPause's unregister always has
     * a registration to match.
     */
    @SuppressWarnings("unchecked")
    public void onResume() {
        super.onResume();
        registerReceiver(mDownloadDoneReceiver, mBroadcastFilter);
        Log.i(App.TAG, "PlayerActivity.onResume");
        App.getInstance().setPlayerEngineListener(mPlayerEngineListener);

        // Without a playlist there is nothing to show, so the screen shows a toast and closes.
        // Otherwise onTrackChanged is replayed for the selected track, so the views catch up with
        // any change made while paused.
        if (getPlayerEngine() != null) {
            if (getPlayerEngine().getPlaylist() == null) {
                Toast.makeText(this, R.string.dialog_no_tracks, Toast.LENGTH_LONG).show();
                this.finish();
                return;
            }

            mPlayerEngineListener.onTrackChanged(getPlayerEngine().getPlaylist().getSelectedTrack());
        }

        // Icons are rebuilt from the playlist's mode on each resume, using the same mapping the
        // shuffle and repeat listeners apply on taps.
        if (getPlayerEngine().getPlaylist() != null) {
            switch (getPlayerEngine().getPlaylist().getPlaylistPlaybackMode()) {
                case NORMAL:
                    mShuffleImageButton.setImageResource(R.drawable.shuffle_inactive);
                    mRepeatImageButton.setImageResource(R.drawable.repeat_inactive);
                    break;
                case SHUFFLE:
                    mShuffleImageButton.setImageResource(R.drawable.shuffle_active);
                    mRepeatImageButton.setImageResource(R.drawable.repeat_inactive);
                    break;
                case REPEAT:
                    mShuffleImageButton.setImageResource(R.drawable.shuffle_inactive);
                    mRepeatImageButton.setImageResource(R.drawable.repeat_active);
                    break;
                case SHUFFLE_AND_REPEAT:
                    mShuffleImageButton.setImageResource(R.drawable.shuffle_active);
                    mRepeatImageButton.setImageResource(R.drawable.repeat_active);
                    break;
            }
        }
        // The play icon is set again from the engine's live state, because the pause and start
        // callbacks were not delivered while the listener was cleared.
        if (getPlayerEngine().isPlaying()) {
            mPlayImageButton.setImageResource(R.drawable.pause);
        } else {
            mPlayImageButton.setImageResource(R.drawable.play);
        }
    }

    /**
     * The prompt is the localized message followed by the track name. OK starts the download
     * through the manager with the shared download button and spin animation, the same path the
     * download button uses.
     */
    private void showDialogNeedDownload(final Track track) {
        AlertDialog.Builder adb = new AlertDialog.Builder(PlayerActivity.this);
        String msg = getResources().getString(R.string.msg_need_download_file) + " " + track.getName();
        adb.setMessage(msg);
        adb.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DownloadManager.getInstance().process(track, mDownload, rotateAnim);
            }
        });
        adb.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        adb.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void doCloseActivity() {
        this.finish();
    }

    /**
     * Reorders the list so playback starts at the chosen track and wraps around: with 5 tracks and
     * position 2 the playlist becomes tracks 2, 3, 4, 0, 1. Album and Artist fragments pass a
     * position one higher, so it is decremented first, turning 3 into 2. The position must then
     * lie between 0 and list.size(). The method does not start this activity; it only loads the
     * playlist into the engine and plays it.
     */
    public static void launch(Context c, ArrayList<Track> list, int position, BaseFragment frag) {

        if (frag instanceof Album || frag instanceof Artist) {
            position--;
        }


        Log.i("|||", "position start " + position);
        Playlist playlist = new Playlist();

        if (position == 0) {
            playlist.addTracks(list);

        } else {
            List<Track> subOne = list.subList(0, position);
            List<Track> subTwo = list.subList(position, list.size());
            playlist.addTracks(subTwo);
            playlist.addTracks(subOne);

        }

        PlayerEngine player = App.getInstance().getPlayerEngineInterface();
        player.openPlaylistAndPlay(playlist);
    }

    /**
     * Opens the screen for whatever the engine already holds, without building a new playlist.
     */
    public static void launch(Context c) {
        Intent intent = new Intent(c, PlayerActivity.class);
        intent.putExtra("doNothing", true);
        c.startActivity(intent);
    }

    /**
     * Undoes exactly what onResume registered, so neither callback touches this activity's views
     * after it leaves the foreground.
     */
    public void onPause() {
        super.onPause();
        Log.i(App.TAG, "PlayerActivity.onPause");
        unregisterReceiver(mDownloadDoneReceiver);
        App.getInstance().setPlayerEngineListener(null);
    }

    private void initButtons() {
        initDownloadButton();
    }

    /**
     * Picks the button's look by priority. A file on disk gives the check icon, LOADING gives the
     * spinning icon, a non-downloadable track hides the button, and anything else shows the
     * download icon with its click listener. The chosen state is written back to the track and
     * returned. Without a playlist it returns NOT_START and leaves the button alone.
     */
    private DownloadState initDownloadButton() {
        Playlist pl = getPlayerEngine().getPlaylist();
        if (pl != null) {
            Track track = pl.getSelectedTrack();
            DownloadState state;
            Log.i("|||", "initDownloadButton " + track.getName());
            boolean isFound = downloadManager.isFound(track);
            // When the manager holds this track, its copy replaces the playlist's, so the path and
            // state read below reflect a download it is running.
            if (downloadManager.isFound(track)) {
                track = downloadManager.getTrack(track.getId());
            }
            Log.i("|||", "initDownloadButton " + track.getName());
            state = track.getState();
            if (isFound) {
                state = downloadManager.getTrack(track.getId()).getState();
            }
            String path = track.getPath();
            // Clears any earlier spin first, so only the LOADING branch leaves the button
            // animating.
            mDownload.clearAnimation();
            // An existing file wins over any recorded state, so a track marked FAIL whose file is
            // present still shows the check and becomes FINISHED.
            if (path != null && new File(path).exists()) {
                mDownload.setVisibility(View.VISIBLE);
                mDownload.setBackgroundResource(R.drawable.ic_check);
                state = DownloadState.FINISHED;
                Log.i("|||", "initDownloadButton 1");
            } else if (state == DownloadState.LOADING) {
                mDownload.setVisibility(View.VISIBLE);
                mDownload.setBackgroundResource(R.drawable.ic_rest);
                mDownload.startAnimation(rotateAnim);
                state = DownloadState.LOADING;
                Log.i("|||", "initDownloadButton 2");
            } else if (!track.isDownloadable()) {
                mDownload.setVisibility(View.GONE);
                state = DownloadState.IMPOSSIBLE;
                Log.i("|||", "initDownloadButton 3");
            } else {
                mDownload.setVisibility(View.VISIBLE);
                mDownload.setTag(track);
                mDownload.setOnClickListener(downloadListener);
                mDownload.setBackgroundResource(R.drawable.ic_download);
                state = DownloadState.NOT_START;
                Log.i("|||", "initDownloadButton 4");
            }
            // Stored on the track object in use, which is the manager's copy when one was found,
            // so later favorite and share checks see this state.
            track.setState(state);
            return state;
        }
        return DownloadState.NOT_START;
    }

    /**
     * Maps the saved theme name, compared in lower case, to drawables for the round play, previous
     * and next backgrounds and the seek bar track and thumb. Any unrecognised name falls through
     * to the pink set.
     */
    private void initTheme() {

        int play;
        int prev;
        int next;
        int scrubberProgress;
        int scrubberThumb;

        String theme = Settings.instance.getThemeColor(this);
        theme = theme.toLowerCase();

        if (theme.equals("purple")) {
            play = next = prev = R.drawable.circle_purple;
            scrubberProgress = R.drawable.purple_scrubber_progress_horizontal_holo_light;
            scrubberThumb = R.drawable.purple_scrubber_control_selector_holo_light;
        } else if (theme.equals("cyan")) {
            play = next = prev = R.drawable.circle_cyan;
            scrubberProgress = R.drawable.cyan_scrubber_progress_horizontal_holo_light;
            scrubberThumb = R.drawable.cyan_scrubber_control_selector_holo_light;
        } else if (theme.equals("green")) {
            play = next = prev = R.drawable.circle_green;
            scrubberProgress = R.drawable.green_scrubber_progress_horizontal_holo_light;
            scrubberThumb = R.drawable.green_scrubber_control_selector_holo_light;
        } else if (theme.equals("blue")) {
            play = next = prev = R.drawable.circle_blue;
            scrubberProgress = R.drawable.blue_scrubber_progress_horizontal_holo_light;
            scrubberThumb = R.drawable.blue_scrubber_control_selector_holo_light;
        } else { // pink
            next = prev = play = R.drawable.circle_pink;
            scrubberProgress = R.drawable.pink_scrubber_progress_horizontal_holo_light;
            scrubberThumb = R.drawable.pink_scrubber_control_selector_holo_light;
        }

        mPlayImageButton.setBackgroundResource(play);
        mPrevImageButton.setBackgroundResource(prev);
        mNextImageButton.setBackgroundResource(next);
        // Progress drawable and thumb are replaced on the bar found in onCreate, so this must run
        // after it has been looked up.
        mProgressBar.setProgressDrawable(getResources().getDrawable(scrubberProgress));
        mProgressBar.setThumb(getResources().getDrawable(scrubberThumb));
    }

    /** Called when the user clicks the Equalizer button */
    public void equalizerOnClick(View v) {
        Intent equalizerIntent = new Intent(this, CustomEqualizerActivity.class);
        // CLEAR_TOP reuses a CustomEqualizerActivity already in the task, clearing the activities above
        // it instead of stacking a second copy.
        equalizerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(equalizerIntent);
    }
}
