package com.obnonia.freemp3downloads.settings;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obnonia.freemp3downloads.download.DownloadManager;
import com.obnonia.freemp3downloads.media.player.PlayerEngine;
import com.obnonia.freemp3downloads.media.player.PlayerEngineImpl;
import com.obnonia.freemp3downloads.media.player.PlayerEngineListener;
import com.obnonia.freemp3downloads.media.player.Playlist;
import com.obnonia.freemp3downloads.util.cache.ChashManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The application: it builds the caches, the download registry and the one player engine before
 * any screen, and keeps the equalizer and the saved playlist.
 */
public class App extends Application {

	public static final String TAG = "App";

	/** Which player screen last opened. */
	public enum PlayerClass {
		TRACK
	}

	private static final String PLAYLIST_FILE = "playlist.ser";
	private static final String KEY_EQUALIZER = "equalizer_settings";

	private static App instance;

	private PlayerEngineImpl playerEngine;
	private PlayerClass playerClass;
	private Equalizer myEqualizer;
	private int myEqualizerSession;

	public static App getInstance() {
		return instance;
	}

	/**
	 * The shipped app shows ads.
	 */
	public static boolean isShowBanners() {
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ChashManager.init(this);
		DownloadManager.createInstance(this);
		playerEngine = new PlayerEngineImpl(this);
	}

	public PlayerEngine getPlayerEngineInterface() {
		return playerEngine;
	}

	public PlayerEngineImpl getPlayerEngine() {
		return playerEngine;
	}

	/**
	 * The screen in front listens to the engine; null detaches it.
	 */
	public void setPlayerEngineListener(PlayerEngineListener listener) {
		playerEngine.setListener(listener);
	}

	public void setPlayerClass(PlayerClass playerClass) {
		this.playerClass = playerClass;
	}

	/**
	 * Saves the engine's playlist, so restorePlaylist can give it back after a restart.
	 */
	public void persistPlaylist() {
		Playlist playlist = playerEngine.getPlaylist();
		if (playlist == null) {
			return;
		}
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
					new File(getFilesDir(), PLAYLIST_FILE)));
			try {
				out.writeObject(playlist);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "persistPlaylist", e);
		}
	}

	/**
	 * The playlist persistPlaylist saved last, or null when there is none.
	 */
	public static Playlist restorePlaylist(Context ctx) {
		File file = new File(ctx.getFilesDir(), PLAYLIST_FILE);
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (Playlist) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "restorePlaylist", e);
			return null;
		}
	}

	/**
	 * The stored equalizer settings, or the device's own when none are stored.
	 */
	public Equalizer.Settings getEqualizerSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String stored = prefs.getString(KEY_EQUALIZER, null);
		if (stored != null) {
			return new Equalizer.Settings(stored);
		}
		Equalizer equalizer = new Equalizer(0, 0);
		Equalizer.Settings settings = equalizer.getProperties();
		equalizer.release();
		return settings;
	}

	/**
	 * True while an equalizer is attached to the player's audio session.
	 */
	public boolean isEqualizerRunning() {
		return myEqualizer != null && myEqualizerSession == playerEngine.getAudioSessionId();
	}

	/**
	 * The equalizer on the playing session, made with the stored settings when the session is
	 * new.
	 */
	public Equalizer getMyEqualizer() {
		int session = playerEngine.getAudioSessionId();
		if (myEqualizer == null || myEqualizerSession != session) {
			if (myEqualizer != null) {
				myEqualizer.release();
			}
			myEqualizer = new Equalizer(0, session);
			myEqualizer.setProperties(getEqualizerSettings());
			myEqualizer.setEnabled(true);
			myEqualizerSession = session;
		}
		return myEqualizer;
	}

	/**
	 * Stores the settings and applies them to the running equalizer.
	 */
	public void updateEqualizerSettings(Equalizer.Settings settings) {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putString(KEY_EQUALIZER, settings.toString()).commit();
		if (isEqualizerRunning()) {
			myEqualizer.setProperties(settings);
		}
	}
}
