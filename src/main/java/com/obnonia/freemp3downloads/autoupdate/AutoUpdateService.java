package com.obnonia.freemp3downloads.autoupdate;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.util.adnroid.PackageUtils;

import java.net.URL;

import org.apache.commons.io.IOUtils;

/**
 * Started by MainActivity. Reads the latest version code from the config host and, when it is
 * newer than the installed one, posts a notification that opens the app's market page.
 */
public class AutoUpdateService extends IntentService {

	private static final String TAG = "AutoUpdateService";

	public static final String VERSION_URL = "http://config.example/version.txt";

	/**
	 * A fixed id, so a newer check replaces the notification shown instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1765355;

	public AutoUpdateService() {
		super("AutoUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String result = IOUtils.toString(new URL(VERSION_URL)).trim();
			int remoteVersion = Integer.parseInt(result);
			// getVersionCode gives -1 when the lookup fails, so any remote code is newer then.
			int currentVersion = PackageUtils.getVersionCode(this);
			Log.i(TAG, "remote version " + remoteVersion + ", current "
					+ currentVersion);

			if (remoteVersion > currentVersion) {
				showUpdateNotification();
			}
		} catch (Exception e) {
			Log.e(TAG, "update check failed", e);
		}
	}

	private void showUpdateNotification() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setSmallIcon(R.drawable.ic_icon_white);
		mBuilder.setContentTitle(getString(R.string.notification_update_title));
		mBuilder.setContentText(getString(R.string.notification_update_text));
		mBuilder.setAutoCancel(true);

		// The same market page the slide menu's rate item opens.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=" + getPackageName()));
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		mBuilder.setContentIntent(pendingIntent);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
