/*
 * Host stand-in (Robolectric only, never part of the app): the host's part of "the phone".
 *
 * Robolectric lacks some of what a phone gives the app. Host.install(app), called once per test
 * (@Before) and by the start, puts the stand-ins in place:
 *  - starts the replacement of the remote services (RemoteServer, reached through the JVM's proxy
 *    settings);
 *  - registers MediaStoreProvider for the authority "media", through Robolectric's own content
 *    provider setup, so the app's ContentResolver calls on MediaStore URIs reach it;
 *  - registers MediaScanner on the app for MEDIA_SCANNER_SCAN_FILE on file: URIs;
 *  - tells ShadowMediaPlayer that every data source is a playable 3-minute track, so
 *    setDataSource no longer throws and prepare/prepareAsync/start work;
 *  - makes the process's first decode of a file itself, on the calling thread: native graphics
 *    sets up its JNI constants on that first decode, and the set-up aborts the process when two
 *    threads make it at once, as the app's image loaders may.
 * The implicit-service rule and the equalizer are shadows registered in robolectric.properties.
 */
package host;

import android.app.Application;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.ref.WeakReference;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;
import java.util.WeakHashMap;

public final class Host {

	/** Every data source plays for this long (ms). */
	public static final int MEDIA_DURATION_MS = 180000;

	// Weak both ways: the provider's context leads back to its Application, and a finished test's
	// Application must not be kept alive by this map.
	private static final Map<Application, WeakReference<MediaStoreProvider>> INSTALLED =
			new WeakHashMap<Application, WeakReference<MediaStoreProvider>>();

	private Host() {
	}

	/**
	 * Puts the host's stand-ins in place for this Application. A second call for the same
	 * Application does nothing; a new Application (a new test) gets them anew.
	 */
	public static void install(Application app) {
		synchronized (INSTALLED) {
			if (INSTALLED.containsKey(app)) {
				return;
			}
			RemoteServer.ensureStarted();
			BitmapFactory.decodeFile("/dev/null");
			MediaStoreProvider provider = registerMediaStore(app);
			app.registerReceiver(new MediaScanner(), MediaScanner.createIntentFilter(),
					Context.RECEIVER_EXPORTED);
			ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
				@Override
				public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
					return new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0);
				}
			});
			INSTALLED.put(app, new WeakReference<MediaStoreProvider>(provider));
		}
	}

	/** The media store registered for this Application by install, or null before it. */
	public static MediaStoreProvider mediaStore(Application app) {
		synchronized (INSTALLED) {
			WeakReference<MediaStoreProvider> ref = INSTALLED.get(app);
			return ref == null ? null : ref.get();
		}
	}

	private static MediaStoreProvider registerMediaStore(Application app) {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		info.name = MediaStoreProvider.class.getName();
		info.packageName = app.getPackageName();
		info.applicationInfo = app.getApplicationInfo();
		info.exported = true;
		info.enabled = true;
		return Robolectric.buildContentProvider(MediaStoreProvider.class).create(info).get();
	}

	/** What idleUntil waits for. */
	public interface Condition {
		boolean holds();
	}

	/**
	 * Robolectric only records the activities the app starts: this starts the last one recorded,
	 * as the host would, and returns it; null when the app started none.
	 */
	public static Activity followActivity(Application app) {
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null) {
			return null;
		}
		ResolveInfo info = app.getPackageManager().resolveActivity(next, 0);
		Class<? extends Activity> cls = loadClass(info.activityInfo.name);
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	/**
	 * Runs every service the app started and Robolectric recorded, as the host would; returns
	 * how many ran.
	 */
	public static int runStartedServices(Application app) {
		Intent intent;
		int count = 0;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			Class<? extends Service> cls = loadClass(info.serviceInfo.name);
			count++;
			Robolectric.buildService(cls, intent).create().startCommand(0, count);
		}
		return count;
	}

	/**
	 * Lets background work (loaders, AsyncTasks, threads) reach the main looper: idles it until
	 * the condition holds or timeoutMs has passed; returns whether it holds.
	 */
	public static boolean idleUntil(Condition condition, long timeoutMs) {
		// The real clock: Robolectric's SystemClock stands still while the looper idles.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return condition.holds();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> loadClass(String name) {
		try {
			return (Class<T>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
