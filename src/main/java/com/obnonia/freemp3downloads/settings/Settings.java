package com.obnonia.freemp3downloads.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.timer_notify.TimeNotification;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * App-wide constants and the user's settings. The preferences are read through the Application,
 * never through the context passed in, because activities call the theme getters from field
 * initialisers, before they have a context of their own.
 */
public class Settings {

	public static final Settings instance = new Settings();

	/** Tracks asked of the API per page. */
	public static final int ITEMS_COUNT = 20;
	/** Width and height of a cover, in pixels. */
	public static final int ALBUM_COVER_SIZE = 300;
	public static final String[] CLIENT_IDs = { "YOUR_CLIENT_ID_1", "YOUR_CLIENT_ID_2" };
	public static final String[] ADMOB_SMALL_BANNERS_IDS = {
			"ca-app-pub-0000000000000000/2222222222",
			"ca-app-pub-0000000000000000/3333333333",
			"ca-app-pub-0000000000000000/4444444444" };
	public static final boolean TEST_MODE = false;
	public static final String TEST_DEVICE_ID = "YOUR_TEST_DEVICE_ID";
	public static final int NOTIFICATION_TIME_IN_DAYS = 3;

	/** The user whose favourites are the top songs, fetched by the splash screen. */
	public static volatile String USER_ID_REMOTE;
	/** Client ids fetched by the splash screen; SoundcloudAPI prefers them to CLIENT_IDs. */
	public static volatile String[] SC_IDS_REMOTE_ID;

	private static final String KEY_THEME_COLOR = "theme_color";
	private static final String KEY_PHONE_MUSIC = "phone_music_in_downloaded";
	private static final String DEFAULT_THEME_COLOR = "pink";
	/** The theme names and their colours; pink, the fallback, comes last. */
	private static final String[] THEME_COLORS = { "purple", "cyan", "green", "blue", "pink" };
	private static final int[] THEME_COLOR_IDS = { R.color.purple, R.color.cyan, R.color.green,
			R.color.blue, R.color.pink };
	private static final int[] THEME_COLOR_LIGHT_IDS = { R.color.purple_light, R.color.cyan_light,
			R.color.green_light, R.color.blue_light, R.color.pink_light };

	private Settings() {
	}

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
	}

	public void initTheme(Activity activity, ActionBar actionBar) {
		int color = activity.getResources().getColor(getThemeColorID(activity));
		actionBar.setBackgroundDrawable(new ColorDrawable(color));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(color));
	}

	/**
	 * One of purple, cyan, green, blue or pink.
	 */
	public String getThemeColor(Context ctx) {
		return getPreferences().getString(KEY_THEME_COLOR, DEFAULT_THEME_COLOR);
	}

	public void setThemeColor(String color) {
		getPreferences().edit().putString(KEY_THEME_COLOR, color).commit();
	}

	public int getThemeColorID(Context ctx) {
		return THEME_COLOR_IDS[getThemeIndex(ctx)];
	}

	public int getThemeColorLightID(Context ctx) {
		return THEME_COLOR_LIGHT_IDS[getThemeIndex(ctx)];
	}

	/**
	 * The index of the theme in THEME_COLORS; any name not there, in any case, falls back to
	 * pink.
	 */
	private int getThemeIndex(Context ctx) {
		int index = Arrays.asList(THEME_COLORS).indexOf(getThemeColor(ctx).toLowerCase());
		return index < 0 ? THEME_COLORS.length - 1 : index;
	}

	public boolean isPhoneMusicInDownloaded(Context ctx) {
		return getPreferences().getBoolean(KEY_PHONE_MUSIC, false);
	}

	public void setPhoneMusicInDownloaded(boolean isPhoneMusic) {
		getPreferences().edit().putBoolean(KEY_PHONE_MUSIC, isPhoneMusic).commit();
	}

	/**
	 * The phone's music folder, where downloads go; made when missing.
	 */
	public String getMusicFolder(Context ctx) {
		File folder = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		folder.mkdirs();
		return folder.getAbsolutePath();
	}

	/**
	 * Drops the pending reminder and, unless isCancel, schedules TimeNotification again
	 * NOTIFICATION_TIME_IN_DAYS from now. The PendingIntent matches the one TimeNotification
	 * cancels: same receiver and request code 0.
	 */
	public static void restartNotify(Context ctx, boolean isCancel) {
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0,
				new Intent(ctx, TimeNotification.class), 0);
		am.cancel(pendingIntent);
		if (!isCancel) {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ TimeUnit.DAYS.toMillis(NOTIFICATION_TIME_IN_DAYS), pendingIntent);
		}
	}
}
