/*
 * Draws a home-screen widget with the current track's name, artist and cover, plus play/pause,
 * previous and next buttons. onUpdate reads the state from PlayerService if an instance already
 * exists. If the engine has no playlist, onUpdate restores a saved one into the engine, then
 * passes everything to updateWidget. updateWidget is public and static, so it can run without a
 * provider instance. A shared static flag, kept by the lifecycle callbacks or rebuilt by
 * checkEnabled, lets updateWidget skip its work when no widget is placed. The buttons send action
 * intents to PlayerService, and tapping the body opens MainActivity or PlayerActivity.
 */
package com.obnonia.freemp3downloads.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.activity.PlayerActivity;
import com.obnonia.freemp3downloads.media.player.PlayerEngine;
import com.obnonia.freemp3downloads.media.player.PlayerService;
import com.obnonia.freemp3downloads.media.player.Playlist;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.util.cache.ChashManager;

/**
 * Simple widget to show currently playing album art along
 * with play/pause, next, and previous buttons.
 */
public class FourWhiteWidget extends AppWidgetProvider {

    private static final String TAG = "FourWhiteWidget";

    /**
     * Static, so the lifecycle callbacks and static callers share one value per process. It starts
     * false in a fresh process until onEnabled, onUpdate or checkEnabled sets it.
     */
    private static boolean sEnabled;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onEnabled(Context context) {
        sEnabled = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDisabled(Context context) {
        sEnabled = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        Playlist playlist = null;
        Track currentTrack = null;
        // Stays true when no service instance exists, so updateWidget then shows only the "no
        // songs" message.
        boolean isPlaylistNull = true;
        PlayerService playerService = null;
        
        boolean isPlaying = false;
        // The engine is read only when a service instance already exists. Otherwise the defaults
        // above stay in place and the widget shows its empty state.
        if (PlayerService.hasInstance()) {
            playerService = PlayerService.get(context);
            
            PlayerEngine engine = playerService.getPlayerEngine();
            isPlaying = engine.isPlaying();
            playlist = engine.getPlaylist();
            if (playlist != null) {
                isPlaylistNull = false; 
            } else {
                // When the engine holds no playlist, a saved one is restored and opened in the
                // engine, so the engine and the widget show the same playlist.
                playlist = App.restorePlaylist(context);
                if (playlist != null) {
                    isPlaylistNull = false;
                    engine.openPlaylist(playlist);
                }
                Log.i(TAG, "restorePlaylist " + (playlist == null));
            }
            if (playlist != null) {
                        currentTrack =  playlist.getSelectedTrack();
            }
        }
        
        // Forced true so updateWidget below does not return early, even in a new process where
        // onEnabled never ran.
        sEnabled = true;
        updateWidget(context, appWidgetManager, isPlaylistNull, currentTrack, playerService, isPlaying);
    }
    
    public static String SWITCH_WIDGET_UPDATE = "MainActivity.Switch";

    public static void checkEnabled(Context context, AppWidgetManager appWidgetManager) {
        
        
        ComponentName widget = new ComponentName(context, FourWhiteWidget.class);
        // An empty id array means no instance of this widget is placed, so later updateWidget
        // calls return at once.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
        sEnabled = appWidgetIds.length != 0;
    }
    
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, boolean isPlaylistNull, Track currentTrack, PlayerService playerService, boolean isPlaying) {
        
        
        
        
        // Skips building and pushing RemoteViews while no widget is placed.
        if (!sEnabled) {
            return;
        }
        
       

        
        // Update the widget.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.four_white_widget);
        
        
        
        
        // There are three display states. With no playlist, only the noSongs message shows. With a
        // playlist but no selected track, the controls show without text or cover. With a track,
        // everything shows.
        if (isPlaylistNull) {
            
            views.setViewVisibility(R.id.play_pause, View.GONE);
            views.setViewVisibility(R.id.previous, View.GONE);
            views.setViewVisibility(R.id.next, View.GONE);
            views.setViewVisibility(R.id.trackName, View.GONE);
            views.setViewVisibility(R.id.artistName, View.GONE);
            views.setViewVisibility(R.id.cover, View.GONE);
            views.setViewVisibility(R.id.noSongs, View.VISIBLE);
        } else if (currentTrack == null) {
            views.setViewVisibility(R.id.play_pause, View.VISIBLE);
            views.setViewVisibility(R.id.previous, View.VISIBLE);
            views.setViewVisibility(R.id.next, View.VISIBLE);
            views.setViewVisibility(R.id.trackName, View.GONE);
            views.setViewVisibility(R.id.artistName, View.GONE);
            views.setInt(R.id.artistName, "setText", R.string.app_name);
            views.setViewVisibility(R.id.cover, View.GONE);
            views.setViewVisibility(R.id.noSongs, View.GONE);
        } else {
                views.setViewVisibility(R.id.noSongs, View.GONE);
                views.setViewVisibility(R.id.play_pause, View.VISIBLE);
                views.setViewVisibility(R.id.previous, View.VISIBLE);
                views.setViewVisibility(R.id.next, View.VISIBLE);
                views.setViewVisibility(R.id.trackName, View.VISIBLE);
                views.setViewVisibility(R.id.artistName, View.VISIBLE);
                views.setTextViewText(R.id.trackName, currentTrack.getName());
                views.setTextViewText(R.id.artistName, currentTrack.getArtistName());
                
                // A missing cover hides the image view rather than leaving an earlier bitmap
                // visible.
                Bitmap cover = getCover(context, playerService, currentTrack);
                if (cover == null) {
                    views.setViewVisibility(R.id.cover, View.GONE);
                } else {
                    views.setViewVisibility(R.id.cover, View.VISIBLE);
                    views.setImageViewBitmap(R.id.cover, cover);
                }
            
            
            
        }


        
        Log.d(TAG, "update isPlaying " + isPlaying);
        // Set in every state. It shows the pause icon while playing and the play icon otherwise.
        views.setImageViewResource(R.id.play_pause,
                isPlaying ? R.drawable.widget_pause : R.drawable.widget_play);

        
        ComponentName serviceComponent = new ComponentName(context, PlayerService.class);
        Intent      intent = null;
        PendingIntent     pendingIntent  = null;
        // With no playlist, a tap anywhere on the root opens MainActivity. Otherwise only the
        // cover and text area are clickable and open PlayerActivity.
        if (isPlaylistNull) {
            
            intent = new Intent(context, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            
            views.setOnClickPendingIntent(R.id.root, pendingIntent);
        } else {
            
            intent = new Intent(context, PlayerActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            
            views.setOnClickPendingIntent(R.id.cover, pendingIntent);
            views.setOnClickPendingIntent(R.id.text_layout, pendingIntent);
        }
        
       
        // Each control sends an explicit-component service intent with its own action. The request
        // code is always 0, but because the actions differ the three PendingIntents stay distinct
        // rather than replacing one another.
        intent = new Intent("com.obnonia.freemp3downloads.toggle_play").setComponent(serviceComponent);
        pendingIntent  = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.play_pause, pendingIntent);

        intent = new Intent("com.obnonia.freemp3downloads.next").setComponent(serviceComponent);
        pendingIntent  = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.next, pendingIntent);

        intent = new Intent("com.obnonia.freemp3downloads.prev").setComponent(serviceComponent);
        pendingIntent  = PendingIntent.getService(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.previous, pendingIntent);
        
        // Updating by ComponentName pushes the same views to every placed instance of this
        // provider, so the appWidgetIds passed to onUpdate are not needed.
        appWidgetManager.updateAppWidget(new ComponentName(context, FourWhiteWidget.class), views);
    }
    
    
    /**
     * Local tracks are looked up in the service's cover cache by album id. If that lookup throws
     * anything, the small remote cache keyed by the artwork URL is tried instead. Remote tracks
     * use only the URL-keyed cache, and a null or empty URL leaves the cover null.
     */
    private static Bitmap getCover(Context context, PlayerService playerService, Track track) {

        String trackCoverUrl = track.getArtworkUrl();
        Bitmap cover = null;
        if (track.isLocal()) {
            try {

                cover = playerService.getCoverCache().getCover(Long.valueOf(track.getAlbumId()));

            }  catch (Exception e) {
                if (!TextUtils.isEmpty(trackCoverUrl)) {
                    // The remote cache is keyed by the URL's hashCode, an int, so two different
                    // URLs with equal hashes would share one entry.
                    cover =  ChashManager.getSmallRemoteCoverCache(context).get(trackCoverUrl.hashCode());
                }
            }
        } else {
            if (!TextUtils.isEmpty(trackCoverUrl)) {
            
                cover = ChashManager.getSmallRemoteCoverCache(context).get(trackCoverUrl.hashCode());
            }
        } 
        return cover;
    }
}
