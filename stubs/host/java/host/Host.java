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
 *    setDataSource no longer throws and prepare/prepareAsync/start work.
 * The implicit-service rule and the equalizer are shadows registered in robolectric.properties.
 */
package host;

import android.app.Application;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;
import java.util.WeakHashMap;

public final class Host {

	/** Every data source plays for this long (ms). */
	public static final int MEDIA_DURATION_MS = 180000;

	private static final Map<Application, MediaStoreProvider> INSTALLED =
			new WeakHashMap<Application, MediaStoreProvider>();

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
			MediaStoreProvider provider = registerMediaStore(app);
			app.registerReceiver(new MediaScanner(), MediaScanner.createIntentFilter(),
					Context.RECEIVER_EXPORTED);
			ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
				@Override
				public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
					return new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0);
				}
			});
			INSTALLED.put(app, provider);
		}
	}

	/** The media store registered for this Application by install, or null before it. */
	public static MediaStoreProvider mediaStore(Application app) {
		synchronized (INSTALLED) {
			return INSTALLED.get(app);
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
}
