/*
 * Hosts the four-tab home screen with a mini player bar along the bottom. onCreate starts the ad
 * SDKs before the superclass runs. It then forces a loader that prepares the download database and
 * starts the update service. Last, it links a ViewPager to action-bar tabs so each follows the
 * other: a swipe selects the tab, and a selected tab moves the pager and shows an ad. The player
 * bar reflects the shared player engine's playlist, and the engine listener is registered in
 * onResume and removed in onPause. Back presses, tab changes and launches also drive an exit
 * banner and a rate-the-app prompt.
 */
package com.obnonia.freemp3downloads.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ironsource.mobilcore.MobileCore;
import com.evlelix.co.R;
import com.obnonia.freemp3downloads.ads.BigBanner;
import com.obnonia.freemp3downloads.autoupdate.AutoUpdateService;
import com.obnonia.freemp3downloads.database.SqlLoader;
import com.obnonia.freemp3downloads.fragments.BaseFragment;
import com.obnonia.freemp3downloads.fragments.Downloaded;
import com.obnonia.freemp3downloads.fragments.DownloadedMedia;
import com.obnonia.freemp3downloads.fragments.Genres;
import com.obnonia.freemp3downloads.fragments.TopSongs;
import com.obnonia.freemp3downloads.media.player.PlayerEngineListener;
import com.obnonia.freemp3downloads.media.player.Playlist;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.settings.Settings;
import com.obnonia.freemp3downloads.util.cache.ChashManager;
import com.obnonia.freemp3downloads.widget.RemoteImageView;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class MainActivity extends BaseActivity implements ActionBar.TabListener {

    private static final String TAG = "MainActivity";

    /**
     * Intent extra carrying a tab index from 0 to 3; switchToTab ignores it when absent (read as
     * -1) or out of range.
     */
    public static final String SWITCH_TO_TAB = "switch_to_tab";

    /**
     * Nothing in this class sets this flag; while it is true, onBackPressed skips the exit banner
     * and goes straight back.
     */
    public static boolean isPlaylistCurrent = false;

    private static final int LOADER_INIT_ID = 0;

    private AppSectionsPagerAdapter mAppSectionsPagerAdapter;

    protected RelativeLayout playerBar;

    protected RelativeLayout playerBarClickable;

    protected TextView playerBarSong;

    protected TextView playerBarArtist;

    protected RemoteImageView playerBarImage;

    protected ImageButton playerBarPrev;

    protected ImageButton playerBarNext;

    protected ImageButton playerBarPlay;

    protected BigBanner bigBanner;

    protected BigBanner closeBanner;

    /**
     * Static so the static nested pager adapter can read it; it is refreshed from Settings on each
     * onCreate and decides which fragment tab 2 gets.
     */
    public static boolean isPhoneMusicInDownloaded;

    public MainActivity() {
    }

    /**
     * The loader is used only to run the work returned by SqlLoader.initDownload; its Void result
     * is ignored, so finish and reset need no handling.
     */
    private LoaderManager.LoaderCallbacks<Void> loaderCallback = new LoaderManager.LoaderCallbacks<Void>() {
        @Override
        public void onLoadFinished(Loader<Void> loader, Void data) {

        }

        @Override
        public void onLoaderReset(Loader<Void> loader) {

        }

        @Override
        public Loader<Void> onCreateLoader(int id, Bundle args) {
            log("onCreateLoader sql init");
            return SqlLoader.initDownload(getApplicationContext());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the banners are created before any other setup in the
        // activity.
        initSDKs();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // forceLoad makes the loader run now instead of waiting on its own start logic; a
        // recreated activity gets back the existing loader with the same id.
        getSupportLoaderManager().initLoader(LOADER_INIT_ID, savedInstanceState, loaderCallback).forceLoad();

        startService(new Intent(this, AutoUpdateService.class));

        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());

        // Tab navigation mode is what makes the tabs added later by initTabs visible.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Must be read before the pager asks the adapter for fragments, because getItem(2) checks
        // it.
        isPhoneMusicInDownloaded = Settings.instance.isPhoneMusicInDownloaded(this);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // Keeps the tab bar in step with swipes; the resulting onTabSelected sets the pager to the
        // page it is already on.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        initPlayerBar();

        // Tabs must exist before switchToTab can select one; each selection goes through
        // onTabSelected, ad included.
        initTabs();
        switchToTab(getIntent());

        // The flag is static, so the prompt logic runs once per process, not once per activity
        // instance.
        if (!isRateAppChecked) {
            isRateAppChecked = true;
            rateapp();
        }
    }

    /**
     * The download notification reaches an open MainActivity here (SINGLE_TOP | CLEAR_TOP).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        switchToTab(intent);
    }

    /**
     * Example: an extra of 2 selects the downloads tab, while -1 or 4 leaves the current tab
     * alone.
     */
    private void switchToTab(Intent intent) {
        int switchToTab = intent.getIntExtra(SWITCH_TO_TAB, -1);
        if (switchToTab >= 0 && switchToTab < mAppSectionsPagerAdapter.getCount()) {
            actionBar.setSelectedNavigationItem(switchToTab);
        }
    }

    /**
     * rateapp runs once a launch: MainActivity is created again each time another screen
     * switches tabs.
     */
    private static boolean isRateAppChecked;

    /**
     * Both banners are created only when App.isShowBanners() is true; otherwise bigBanner and
     * closeBanner stay null.
     */
    private void initSDKs() {
        StartAppSDK.init(this, "YOUR_STARTAPP_DEV_ID", "YOUR_STARTAPP_APP_ID", true);

        if (App.isShowBanners()) {
            closeBanner = new BigBanner(this);
            closeBanner.startExitBanner();

            bigBanner = new BigBanner(this);
            bigBanner.start();
        }

    }

    /**
     * Per instance, so each new MainActivity shows the exit banner again on its first qualifying
     * back press.
     */
    private boolean isshowExitBanner = true;

    @Override
    public void onBackPressed() {
        // the first back press shows the exit banner instead of leaving
        if (App.isShowBanners() && isshowExitBanner && !isPlaylistCurrent) {
            closeBanner.showExitBanner();
            isshowExitBanner = false;
        } else {

            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad object is told about resume and pause to match the activity lifecycle.
        startAppAd.onResume();

        // Playback callbacks reach this activity only between onResume and onPause;
        // updateStatePlayerBar then catches up on any change made while it was paused.
        App.getInstance().setPlayerEngineListener(mPlayerEngineListener);
        updateStatePlayerBar();
        log("omResume");

    }

    @Override
    public void onPause() {
        super.onPause();
        startAppAd.onPause();
        App.getInstance().setPlayerEngineListener(null);
    }

    @Override
    protected void onDestroy() {
        log("omDestroy");
        if (bigBanner != null) {
            // Only bigBanner is stopped here; closeBanner gets no stop call.
            bigBanner.stop();
        }
        Settings.restartNotify(getApplicationContext(), false);
        // The current playlist is saved when the activity goes away.
        App.getInstance().persistPlaylist();
        super.onDestroy();
    }

    private void initPlayerBar() {
        playerBar = (RelativeLayout) findViewById(R.id.playerBar);
        playerBarClickable = (RelativeLayout) findViewById(R.id.playerBarClickable);
        playerBarImage = (RemoteImageView) findViewById(R.id.imageBar);
        playerBarSong = (TextView) findViewById(R.id.titleSong);
        playerBarArtist = (TextView) findViewById(R.id.titleArtist);
        playerBarPrev = (ImageButton) findViewById(R.id.previousBar);
        playerBarNext = (ImageButton) findViewById(R.id.nextBar);
        playerBarPlay = (ImageButton) findViewById(R.id.play_pauseBar);
        playerBarImage.setBackgroundResource(R.drawable.ic_white);

        playerBarPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is set straight from the engine's state at the time of the click; later
                // onTrackStart or onTrackPause callbacks set it again.
                if (getPlayerEngine().isPlaying()) {
                    getPlayerEngine().pause();
                    playerBarPlay.setImageResource(R.drawable.ic_player_play);
                } else {
                    getPlayerEngine().play();
                    playerBarPlay.setImageResource(R.drawable.ic_player_pause);
                }
            }
        });

        playerBarNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Track text and cover are refreshed straight after the call, from whatever the
                // playlist now has selected.
                getPlayerEngine().next(false);

                updateTrackInfo();
            }
        });

        playerBarPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayerEngine().prev(false);
                updateTrackInfo();
            }
        });

        playerBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerActivity.launch(MainActivity.this);
            }
        });

    }

    /**
     * Shows the placeholder first, then a cached small cover keyed by the URL's hashCode. On a
     * cache miss the URL is handed to RemoteImageView to load. A null or empty URL leaves only the
     * placeholder.
     */
    private void setRemoteImage(String artworkUrl) {
        if (TextUtils.isEmpty(artworkUrl)) {
            playerBarImage.setDefaultPlaceholder();
        } else {
            playerBarImage.setDefaultPlaceholder();
            Bitmap bmp = ChashManager.getSmallRemoteCoverCache(this).get(artworkUrl.hashCode());

            if (bmp != null) {
                playerBarImage.setImageBitmap(bmp);

            } else {
                playerBarImage.setImageUrl(artworkUrl);
            }

        }
    }

    /**
     * For a local track with an album id, the small cover cache is tried first, keyed by that id
     * parsed as a long. If the track is not local, has no album id, or the cache misses, the cover
     * comes from setRemoteImage with the artwork URL. The playlist must have a selected track.
     */
    private void updateTrackInfo() {
        Playlist playlist = getPlayerEngine().getPlaylist();
        Track track = playlist.getSelectedTrack();

        playerBarArtist.setText(track.getArtistName());
        playerBarSong.setText(track.getName());

        String albumId = track.getAlbumId();

        if (track.isLocal() && !TextUtils.isEmpty(albumId)) {

            // Long.valueOf throws NumberFormatException if albumId is not a decimal number.
            Bitmap bmp = ChashManager.getSmallCoverCache(MainActivity.this).getCover(Long.valueOf(albumId));

            if (bmp != null) {                                      //если есть обложка в кеше
                playerBarImage.setImageBitmap(bmp);
            } else {
                setRemoteImage(track.getArtworkUrl());
            }

        } else {
            setRemoteImage(track.getArtworkUrl());
        }
    }

    /**
     * A null playlist hides the bar. Otherwise the bar is shown, its track info is refreshed and
     * the play/pause icon follows isPlaying.
     */
    public void updateStatePlayerBar() {
        Playlist playlist = getPlayerEngine().getPlaylist();
        if (playlist != null) {
            playerBar.setVisibility(View.VISIBLE);
            updateTrackInfo();

            if (getPlayerEngine().isPlaying()) {
                playerBarPlay.setImageResource(R.drawable.ic_player_pause);
            } else {
                playerBarPlay.setImageResource(R.drawable.ic_player_play);
            }
        } else {
            playerBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only start, stop, pause and stream errors change the UI; progress, buffering and
     * track-change callbacks are left empty.
     */
    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
        @Override
        public boolean onTrackStart() {
            // A full refresh on start picks up the new track's title, artist and cover.
            updateStatePlayerBar();
            playerBarPlay.setImageResource(R.drawable.ic_player_pause);
            return true;
        }

        @Override
        public void onTrackChanged(Track playlistEntry) {
        }

        @Override
        public void onTrackProgress(int seconds) {

        }

        @Override
        public void onTrackBuffering(int percent) {
        }

        @Override
        public void onTrackStop() {
            playerBarPlay.setImageResource(R.drawable.ic_player_play);
        }

        @Override
        public void onTrackPause() {
            playerBarPlay.setImageResource(R.drawable.ic_player_play);
        }

        @Override
        public void onTrackStreamError() {
            Toast.makeText(MainActivity.this, R.string.msg_stream_error, Toast.LENGTH_LONG).show();
        }
    };

    private void initTabs() {
        // text and img are parallel arrays in tab order, and that order must match
        // AppSectionsPagerAdapter.getItem positions 0 to 3.
        int[] text = {R.string.ab_tabs_top_songs, R.string.ab_tabs_top_artists, R.string.ab_tabs_downloaded, R.string.ab_tabs_top_playlist};
        int[] img = {R.drawable.ic_top_songs, R.drawable.ic_top_artists, R.drawable.ic_downloaded, R.drawable.ic_playlist};

        for (int i = 0; i < img.length; i++) {
            ActionBar.Tab tab = actionBar.newTab();
            tab.setCustomView(R.layout.actiobar_tab);

            TextView tab_title = (TextView) tab.getCustomView().findViewById(R.id.tab_title);
            tab_title.setText(text[i]);
            ImageView tab_icon = (ImageView) tab.getCustomView().findViewById(R.id.tab_icon);
            tab_icon.setBackgroundResource(img[i]);

            tab.setTabListener(this);
            actionBar.addTab(tab);
        }
    }


    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        int pos = tab.getPosition();
        mViewPager.setCurrentItem(pos);

        // Tabs 0 and 1 show one SDK's ad and tabs 2 and 3 the other SDK's interstitial. This
        // happens for tabs selected from code too, such as by switchToTab or by the pager
        // listener.
        switch (pos) {
            case 0:
            case 1:
                startAppAd.showAd();
                break;
            case 2:
            case 3:
                MobileCore.showInterstitial(this, null);
                break;
        }

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * FragmentStatePagerAdapter keeps only saved state for pages off screen, so getItem may build
     * a tab's fragment again later; tab 2 then follows the flag's value at that moment.
     */
    public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            BaseFragment fragment;
            switch (i) {
                case 0:
                    fragment = new TopSongs();
                    break;
                case 1:
                    fragment = new Genres();
                    break;

                case 2:
                    if (isPhoneMusicInDownloaded) {
                        fragment = new DownloadedMedia();
                    } else {
                        fragment = new Downloaded();
                    }
                    break;
                case 3:
                    fragment = new com.obnonia.freemp3downloads.fragments.Playlist();
                    break;
                default:
                    // The pager never asks for a position outside 0 to 3, because getCount returns
                    // 4.
                    throw new IllegalStateException();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Section " + (position + 1);
        }
    }


    /**
     * Built with the activity itself as soon as the instance is constructed; onResume and onPause
     * pass lifecycle events to it.
     */
    private StartAppAd startAppAd = new StartAppAd(this);

    /**
     * Two preferences drive the prompt: the boolean "voted" and the counter "voter". Example,
     * starting from 0: the first two launches only raise the counter to 1 and then 2. At 2 the
     * dialog shows, and Cancel stores 3; at 3 it shows again, and Cancel stores 4; at 4 Cancel
     * sets "voted" and the prompt stops. Vote sets "voted" at once.
     */
    public void rateapp() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasBeenShown = prefs.getBoolean("voted", false);
        final int voterCount = prefs.getInt("voter", 0);
        if (!hasBeenShown && voterCount >= 2) {
            String title = "Rate me in market";
            String message = "Dear users, If you like our app, please give us 5 stars. Your sustained support is the source of our improvement.";


            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Vote",
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        DialogInterface dialogInterface,
                                        int i) {
                                    // Opens the store page built from this app's package name,
                                    // then marks the user as having voted.
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id="
                                                    + getApplicationContext()
                                                    .getPackageName())));
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("voted", true);
                                    editor.commit();
                                    dialogInterface.dismiss();
                                }
                            })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // voterCount is the value captured when the dialog was built,
                                    // not a fresh read.
                                    if (voterCount >= 4) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("voted", true);
                                        editor.commit();
                                    } else {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("voter", voterCount + 1);
                                        editor.commit();
                                    }
                                    dialog.dismiss();
                                }
                            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            // Counted on every launch without a dialog, including launches after "voted" is set.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("voter", voterCount + 1);
            editor.commit();
        }

    }
}
