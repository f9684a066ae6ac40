/*
 * Relaunches the app by starting its own package launch intent with FLAG_ACTIVITY_CLEAR_TOP from
 * the given activity.
 */
package com.obnonia.freemp3downloads.util.adnroid;

import android.app.Activity;
import android.content.Intent;

public class AndroidUtil {

	public static void restartApplication(Activity ctx) {
		Intent i = ctx.getBaseContext().getPackageManager()
		    .getLaunchIntentForPackage(ctx.getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(i);
	}

}
