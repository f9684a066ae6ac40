/*
 * Host stand-in (Robolectric only, never part of the app): Android's rule for implicit service
 * intents.
 *
 * Robolectric's ShadowContextImpl.validateServiceIntent throws for every service intent without a
 * component or package, whatever the app targets. Android's ContextImpl only does so when the
 * app's targetSdkVersion is LOLLIPOP (21) or later, and below that logs a warning and goes on.
 * This app targets 19 and starts DownloadService by its action, so the host follows Android's rule
 * here; startService(intent) is then recorded as usual (shadowOf(app).getNextStartedService()).
 * Registered in src/test/resources/robolectric.properties (shadows=...).
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ImplicitServiceShadow extends ShadowContextImpl {

	/** The tag Android's ContextImpl logs the warning under. */
	private static final String TAG = "ContextImpl";

	@RealObject
	private Context realContext;

	@Override
	@Implementation
	protected void validateServiceIntent(Intent service) {
		if (service.getComponent() != null || service.getPackage() != null) {
			return;
		}
		if (targetSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
			throw new IllegalArgumentException("Service Intent must be explicit: " + service);
		}
		Log.w(TAG, "Implicit intents with startService are not safe: " + service);
	}

	private int targetSdkVersion() {
		ApplicationInfo info = null;
		try {
			if (realContext != null) {
				info = realContext.getApplicationInfo();
			}
		} catch (RuntimeException e) {
			info = null;
		}
		if (info == null && RuntimeEnvironment.getApplication() != null) {
			info = RuntimeEnvironment.getApplication().getApplicationInfo();
		}
		// Without any ApplicationInfo, keep Robolectric's strict behaviour.
		return info != null ? info.targetSdkVersion : Build.VERSION_CODES.LOLLIPOP;
	}
}
