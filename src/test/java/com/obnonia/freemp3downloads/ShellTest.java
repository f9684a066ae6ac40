/*
 * Tests the shell around playback under Robolectric: the main screen's tabs and pager, the slide
 * menu, settings and themes, the reminder alarm, the update check, the about and like screens, and
 * the rate prompt. Much of this depends on state shared across screens:
 * MainActivity.isPlaylistCurrent, the private isRateAppChecked flag set by reflection,
 * Settings.instance, and the voter counts in default shared preferences. @Before resets the two
 * statics, and each test sets whatever else it relies on. Started activities and services are read
 * back from the shadow application, not run.
 */
package com.obnonia.freemp3downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.AboutAppActivity;
import com.obnonia.freemp3downloads.activity.AddToPlaylistActivity;
import com.obnonia.freemp3downloads.activity.FBLikeActivity;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.autoupdate.AutoUpdateService;
import com.obnonia.freemp3downloads.database.AppProvider;
import com.obnonia.freemp3downloads.download.DownloadManager;
import com.obnonia.freemp3downloads.download.DownloadState;
import com.obnonia.freemp3downloads.settings.Settings;
import com.obnonia.freemp3downloads.settings.SettingsActivity;
import com.obnonia.freemp3downloads.timer_notify.TimeNotification;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.Host;
import host.RemoteServer;

public class ShellTest extends AppTestCase {

	@Before
	public void freshLaunch() throws Exception {
		// Both statics outlive a test. Setting the rate flag to true makes screens built here skip
		// the rate check unless a test clears it.
		MainActivity.isPlaylistCurrent = false;
		setRateAppChecked(true);
	}

	@Test
	public void mainScreenKeepsTabsInStepRefillsDownloadsAndLeavesThroughExitAd()
			throws Exception {
		// A finished download row (state 2) in the app's provider; the main screen loads it into
		// DownloadManager in the background, where it reads back as FINISHED.
		ContentValues row = new ContentValues();
		row.put("track_id", "310004");
		row.put("track_name", "Finished Song");
		row.put("state", 2);
		app.getContentResolver().insert(AppProvider.DOWNLOAD_URI, row);
		// Clearing the flag lets this launch run rateapp once.
		setRateAppChecked(false);

		// SWITCH_TO_TAB 3 opens on the fourth tab; from then on the action bar tabs and the pager
		// follow each other in both directions.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra(MainActivity.SWITCH_TO_TAB, 3))
				.setup().get();
		ActionBar bar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(4, bar.getTabCount());
		assertEquals(3, bar.getSelectedNavigationIndex());
		assertEquals(3, pager.getCurrentItem());
		bar.getTabAt(1).select();
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertEquals(2, bar.getSelectedNavigationIndex());

		// The first service the main screen starts is the update checker.
		assertEquals(AutoUpdateService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The player bar stays hidden while nothing is playing.
		assertEquals(View.GONE, main.findViewById(R.id.playerBar).getVisibility());
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return DownloadManager.getInstance().getTrack("310004") != null;
			}
		}));
		assertEquals(DownloadState.FINISHED,
				DownloadManager.getInstance().getTrack("310004").getState());

		// rateapp ran once: the second screen of the launch leaves the counter alone.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("voter", 0));

		// The AdMob exit ad failed to load, so the first back press shows MobileCore's, which
		// closes at once and finishes the screen.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void slideMenuSwitchesTabsAndOpensScreens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu key toggles the slide menu, whose width is 290 dp converted to pixels with the
		// test display's density.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		View menu = (View) main.findViewById(R.id.menuSongsSec).getParent();
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 290,
				app.getResources().getDisplayMetrics()), menu.getLayoutParams().width);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.GONE, menu.getVisibility());
		// Each entry is paired by index with the tab it selects: Downloaded 2, Favorite 3, Artist
		// 1, Songs 0.
		int[] items = { R.id.menuDownloadedSec, R.id.menuFavoriteSec, R.id.menuArtistSec,
				R.id.menuSongsSec };
		int[] tabs = { 2, 3, 1, 0 };
		for (int i = 0; i < items.length; i++) {
			choose(main, items[i]);
			assertEquals(View.GONE, menu.getVisibility());
			assertEquals(tabs[i], main.getSupportActionBar().getSelectedNavigationIndex());
		}
		// Search expands the SearchView, which is found by walking the whole view tree.
		choose(main, R.id.menuSearchSec);
		assertFalse(find(main.getWindow().getDecorView(), SearchView.class).isIconified());

		// Clearing earlier started activities makes each nextActivity below return the intent that
		// the matching entry has just started.
		shadowOf(app).clearNextStartedActivities();
		choose(main, R.id.menuSettingsSec);
		assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());
		choose(main, R.id.menuFacebookSec);
		Intent like = nextActivity();
		assertEquals(FBLikeActivity.class.getName(), like.getComponent().getClassName());
		assertTrue(like.getBooleanExtra("like", false));
		choose(main, R.id.menuRateSec);
		// Rate opens the market details URL for the app's package, and share wraps a text intent
		// in a chooser.
		assertEquals("market://details?id=com.evlelix.co", nextActivity().getDataString());
		choose(main, R.id.menuShareAppSec);
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://play.google.com/store/apps/details?id=com.obnonia.freemp3downloads",
				share.getStringExtra(Intent.EXTRA_TEXT));

		// From settings, the same menu starts MainActivity with the chosen tab as an extra and
		// FLAG_ACTIVITY_CLEAR_TOP set.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup()
				.get();
		choose(settings, R.id.menuDownloadedSec);
		Intent back = nextActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(2, back.getIntExtra(MainActivity.SWITCH_TO_TAB, -1));
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void settingsStoreThemeRestartingInItAndPhoneMusic() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup()
				.get();
		// Choosing a theme saves it, then finishes settings and starts it again; the restarted
		// screen's action bar carries the green colour.
		settings.findViewById(R.id.themeGreen).performClick();
		assertEquals("green", Settings.instance.getThemeColor(app));
		assertTrue(settings.isFinishing());
		Activity restarted = Host.followActivity(app);
		assertTrue(restarted instanceof SettingsActivity);
		assertEquals(app.getResources().getColor(R.color.green), barColor(restarted));

		// The phone-music switch is saved at once.
		restarted.findViewById(R.id.phoneMusic).performClick();
		assertTrue(Settings.instance.isPhoneMusicInDownloaded(app));
	}

	@Test
	public void themeFallsBackToPinkAndIsReadBeforeAnyContext() {
		// teal is not a known theme, so both colour ids fall back to pink; "Cyan" with a capital
		// still maps to cyan, so the name match ignores case.
		Settings.instance.setThemeColor("teal");
		assertEquals(R.color.pink, Settings.instance.getThemeColorID(app));
		assertEquals(R.color.pink_light, Settings.instance.getThemeColorLightID(app));
		Settings.instance.setThemeColor("Cyan");
		assertEquals(R.color.cyan_light, Settings.instance.getThemeColorLightID(app));

		// The bare constructor runs with no context attached and must not throw; the about screen
		// then paints its close area in the stored cyan.
		new AddToPlaylistActivity();
		Activity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		assertEquals(app.getResources().getColor(R.color.cyan),
				((ColorDrawable) about.findViewById(R.id.closeSec).getBackground()).getColor());
	}

	@Test
	public void reminderIsSetOnDestroyNotifiesOnceAndIsRearmedAfterBoot() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		NotificationManager nm = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// before and after bracket the destroy, so the alarm must fire NOTIFICATION_TIME_IN_DAYS
		// days after some moment inside that window.
		long before = System.currentTimeMillis();
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		long after = System.currentTimeMillis();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		long days = TimeUnit.DAYS.toMillis(Settings.NOTIFICATION_TIME_IN_DAYS);
		assertTrue(alarm.triggerAtTime >= before + days && alarm.triggerAtTime <= after + days);
		assertEquals(TimeNotification.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// Firing the alarm's PendingIntent reaches TimeNotification, which posts a notification
		// opening MainActivity and leaves no alarm scheduled, so it notifies only once.
		alarm.operation.send();
		shadowOf(app.getMainLooper()).idle();
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent()
				.getComponent().getClassName());
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

		// A boot broadcast schedules exactly one alarm again.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(app.getMainLooper()).idle();
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void updateCheckNotifiesOnlyOfANewerVersion() {
		NotificationManager nm = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Version 1 posts nothing, while version 2 posts a notification that opens the market
		// details URL; only a version above the app's own counts as newer.
		RemoteServer.setLatestVersion(1);
		runUpdateCheck();
		assertNull(shadowOf(nm).getNotification(AutoUpdateService.NOTIFICATION_ID));

		RemoteServer.setLatestVersion(2);
		runUpdateCheck();
		Notification n = shadowOf(nm).getNotification(AutoUpdateService.NOTIFICATION_ID);
		assertEquals("market://details?id=com.evlelix.co",
				shadowOf(n.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void aboutShowsItsExtrasOrNeitherAndFacebookLoadsItsPage() {
		// With both extras the screen shows them. Without the text extra, the title falls back to
		// the app name even though its extra is still set.
		Intent intent = new Intent(app, AboutAppActivity.class)
				.putExtra(AboutAppActivity.EXTRA_TEXT, "Recorded live")
				.putExtra(AboutAppActivity.EXTRA_TRACK_NAME, "Ocean Drive at Dawn");
		Activity about = Robolectric.buildActivity(AboutAppActivity.class, intent).setup().get();
		assertEquals("Recorded live", text(about, R.id.descApp));
		assertEquals("Ocean Drive at Dawn", text(about, R.id.title));
		// Close finishes the screen with RESULT_CANCELED.
		about.findViewById(R.id.close).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(about).getResultCode());
		assertTrue(about.isFinishing());

		intent.removeExtra(AboutAppActivity.EXTRA_TEXT);
		about = Robolectric.buildActivity(AboutAppActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.about_text), text(about, R.id.descApp));
		assertEquals(app.getString(R.string.app_name), text(about, R.id.title));

		Activity fb = Robolectric.buildActivity(FBLikeActivity.class,
				new Intent(app, FBLikeActivity.class).putExtra("like", true)).setup().get();
		WebView web = (WebView) fb.findViewById(R.id.webView);
		assertEquals(FBLikeActivity.FACEBOOK_PAGE_URL, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void rateAppPromptsFromTheThirdCallAtMostThreeTimes() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<Integer> prompts = new ArrayList<Integer>();
		AlertDialog last = null;
		// getLatestAlertDialog keeps returning the last dialog, so a call counts as a prompt only
		// when a new dialog is showing. Each prompt is dismissed with the negative button, and
		// prompts come on calls 3, 4 and 5 only.
		for (int call = 1; call <= 7; call++) {
			main.rateapp();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog != last && dialog.isShowing()) {
				prompts.add(call);
				last = dialog;
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				shadowOf(main.getMainLooper()).idle();
			}
		}
		assertEquals(Arrays.asList(3, 4, 5), prompts);

		// Clearing preferences and setting voter to 2 makes the next call the third, which
		// prompts; its positive button opens the market URL and records voted.
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().putInt("voter", 2)
				.commit();
		main.rateapp();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		shadowOf(main.getMainLooper()).idle();
		assertEquals("market://details?id=com.evlelix.co", nextActivity().getDataString());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("voted", false));
	}

	private void runUpdateCheck() {
		// Starts the service with start id 1 and idles until it stops itself, which marks the end
		// of the background check.
		final ServiceController<AutoUpdateService> service = Robolectric
				.buildService(AutoUpdateService.class).create().startCommand(0, 1);
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(service.get()).isStoppedBySelf();
			}
		}));
	}

	/** Opens the slide menu with its action-bar item and picks an entry. */
	private static void choose(Activity activity, int item) {
		// Asserts the menu is open before the click and closed after it, so every chosen entry
		// must also close the menu.
		shadowOf(activity).clickMenuItem(R.id.action_menuMain);
		View entry = activity.findViewById(item);
		assertEquals(View.VISIBLE, ((View) entry.getParent()).getVisibility());
		entry.performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(View.GONE, ((View) entry.getParent()).getVisibility());
	}

	private Intent nextActivity() {
		// Fails when nothing was started; each call also removes the intent it returns from the
		// queue of started activities.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static <T extends View> T find(View view, Class<T> cls) {
		// Searches depth first, checking the view itself before its children in child order, and
		// returns null when nothing matches.
		if (cls.isInstance(view)) {
			return cls.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The colour Settings.initTheme gave the action bar (its container keeps it). */
	private static int barColor(Activity activity) throws Exception {
		View container = activity.getWindow().getDecorView()
				.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
		// Reflection reads the container's private mBackground field, and the cast assumes a plain
		// colour drawable was set there.
		Field background = container.getClass().getDeclaredField("mBackground");
		background.setAccessible(true);
		return ((ColorDrawable) background.get(container)).getColor();
	}

	/** rateapp runs once a launch: a static flag MainActivity sets on its first creation. */
	private static void setRateAppChecked(boolean checked) throws Exception {
		Field field = MainActivity.class.getDeclaredField("isRateAppChecked");
		field.setAccessible(true);
		// The field is static, so it is set with a null target.
		field.setBoolean(null, checked);
	}
}
