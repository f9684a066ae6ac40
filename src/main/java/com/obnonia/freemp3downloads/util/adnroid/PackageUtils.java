/*
 * Reads the app's own versionCode from the package manager and returns -1 when the lookup throws
 * NameNotFoundException.
 */
package com.obnonia.freemp3downloads.util.adnroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

	public static int getVersionCode(Context ctx){
		int versionCode = -1;
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			 versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		
		return versionCode;
	}
	
	
	
	
}
