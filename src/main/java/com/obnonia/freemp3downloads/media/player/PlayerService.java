/*
 * Keeps the home-screen widget in step with the app's player engine and carries out the widget's
 * play/pause, next and previous intents on it. onCreate publishes the instance and registers
 * widgetListener as the engine's service listener, and onDestroy undoes both. The engine starts
 * the service from prepare, and the listener's onTrackStop stops it again. So the service lives
 * from a track's preparation until the next stop or stream error.
 */
package com.obnonia.freemp3downloads.media.player;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.util.cache.ChashManager;
import com.obnonia.freemp3downloads.util.cache.CoverCacheMedia;
import com.obnonia.freemp3downloads.widget.FourWhiteWidget;

/**
 * Runs while there is playback. It carries out the widget's buttons on the app's player engine
 * and redraws FourWhiteWidget whenever the track or the playing state changes.
 */
public class PlayerService extends Service {

	private static final String TAG = "PlayerService";

	public static final String ACTION_TOGGLE_PLAY = "com.obnonia.freemp3downloads.toggle_play";
	public static final String ACTION_NEXT = "com.obnonia.freemp3downloads.next";
	public static final String ACTION_PREV = "com.obnonia.freemp3downloads.prev";

	/**
	 * Set in onCreate and cleared in onDestroy; volatile so a read on another thread sees the
	 * latest value.
	 */
	private static volatile PlayerService instance;

	public static boolean hasInstance() {
		return instance != null;
	}

	/**
	 * The running service, or null when it does not run.
	 */
	public static PlayerService get(Context ctx) {
		// ctx is not read; this returns null whenever the service is not running.
		return instance;
	}

	private PlayerEngineListener widgetListener = new PlayerEngineListener() {
		@Override
		public boolean onTrackStart() {
			updateWidget();
			return true;
		}

		@Override
		public void onTrackChanged(Track playlistEntry) {
			updateWidget();
		}

		// Progress and buffering are ignored, so the widget is not redrawn every second.
		@Override
		public void onTrackProgress(int seconds) {
		}

		@Override
		public void onTrackBuffering(int percent) {
		}

		@Override
		public void onTrackStop() {
			updateWidget();
			// A stop, and a stream error, which the engine reports here as a stop, end the
			// service; the next prepare starts it again.
			stopSelf();
		}

		@Override
		public void onTrackPause() {
			updateWidget();
		}

		@Override
		public void onTrackStreamError() {
			updateWidget();
		}
	};

	public PlayerEngine getPlayerEngine() {
		return App.getInstance().getPlayerEngineInterface();
	}

	public CoverCacheMedia getCoverCache() {
		return ChashManager.getSmallCoverCache(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		App.getInstance().getPlayerEngine().setServiceListener(widgetListener);
		Log.d(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as after a sticky restart, carries no action, so only the widget is
		// redrawn.
		String action = intent == null ? null : intent.getAction();
		Log.d(TAG, "onStartCommand " + action);
		PlayerEngine engine = getPlayerEngine();
		if (ACTION_TOGGLE_PLAY.equals(action)) {
			if (engine.getPlaylist() == null) {
				// With no open playlist the saved one is opened first; if it is null or empty,
				// openPlaylist ignores it and play then does nothing.
				engine.openPlaylist(App.restorePlaylist(this));
			}
			if (engine.isPlaying()) {
				engine.pause();
			} else {
				engine.play();
			}
		} else if (ACTION_NEXT.equals(action)) {
			engine.next(false);
		} else if (ACTION_PREV.equals(action)) {
			engine.prev(false);
		}
		updateWidget();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cleared before the instance, so the engine no longer calls into a destroyed service.
		App.getInstance().getPlayerEngine().setServiceListener(null);
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void updateWidget() {
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		FourWhiteWidget.checkEnabled(this, manager);
		PlayerEngine engine = getPlayerEngine();
		Playlist playlist = engine.getPlaylist();
		Track track = playlist == null ? null : playlist.getSelectedTrack();
		// playlist == null tells the widget nothing is open; the track is null in that case too.
		FourWhiteWidget.updateWidget(this, manager, playlist == null, track, this,
				engine.isPlaying());
	}
}
