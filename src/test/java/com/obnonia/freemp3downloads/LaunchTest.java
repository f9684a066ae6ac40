/*
 * Drives the launch path under Robolectric. On a first run the splash screen waits on the paused
 * main looper before it forwards to MainActivity; on later runs it forwards at once. Each test
 * sets the static first-run flag, and the remote-id fields on Settings, before building the
 * activity, because the splash reads that shared static state during setup.
 */
package com.obnonia.freemp3downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBarActivity;

import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.activity.SplashscreenActivity;
import com.obnonia.freemp3downloads.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import host.Host;

public class LaunchTest extends AppTestCase {

	@Test
	public void splashShowsOneSecondThenMainWithFourTabsAndFetchesRemoteIds() {
		// Clearing both remote ids first means the later idleUntil shows that they were fetched
		// during this launch, not left over from an earlier test.
		SplashscreenActivity.IS_FIRST_RUN = true;
		Settings.USER_ID_REMOTE = null;
		Settings.SC_IDS_REMOTE_ID = null;
		Robolectric.buildActivity(SplashscreenActivity.class).setup();

		// Idling 900 ms and then 100 ms brackets a one-second delay: nothing may have started at
		// 900 ms, and the main screen must have started by 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(900, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(app).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
		Activity main = Host.followActivity(app);
		assertTrue(main instanceof MainActivity);
		assertEquals(4, ((ActionBarActivity) main).getSupportActionBar().getTabCount());

		// The remote ids arrive in the background, so the main looper is driven until both are
		// set; idleUntil returns false if that never happens.
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return Settings.USER_ID_REMOTE != null && Settings.SC_IDS_REMOTE_ID != null;
			}
		}));
		assertEquals("201000001", Settings.USER_ID_REMOTE);
		assertEquals(Arrays.asList("5f1c0d2e9a7b4c3d8e6f0a1b2c3d4e5f",
				"9a26ab0711c98a863ebfa8d89644099a"), Arrays.asList(Settings.SC_IDS_REMOTE_ID));
	}

	@Test
	public void secondLaunchForwardsAtOnce() {
		// With the flag off, the splash must start MainActivity and finish itself during setup
		// alone, without any idling of the looper.
		SplashscreenActivity.IS_FIRST_RUN = false;
		SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class)
				.setup().get();

		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
