package com.obnonia.freemp3downloads;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

/**
 * Base of the app's tests: Robolectric as the host, with the host's stand-ins in place (the
 * remote services' replacement, the media store, the media scanner, MediaPlayer's media).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** How long a test waits for background work to reach the screen. */
	protected static final long TIMEOUT_MS = 20000;

	protected Application app;

	@Before
	public void installHost() {
		app = RuntimeEnvironment.getApplication();
		Host.install(app);
	}

	protected boolean idleUntil(Host.Condition condition) {
		return Host.idleUntil(condition, TIMEOUT_MS);
	}
}
