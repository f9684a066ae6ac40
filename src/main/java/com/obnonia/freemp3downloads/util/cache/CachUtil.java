/*
 * Decodes a cached bitmap for a URL from external storage. getDirectory creates the app folder and
 * its dat0 subfolder on every call, and the cached file name is the URL plus ".dat".
 */
package com.obnonia.freemp3downloads.util.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class CachUtil
{

	public static final String VK_DIR = "Android/data/com.obnonia.freemp3downloads";


	public static String getDirectory(String filename) {
		String absDiskPath = Environment.getExternalStorageDirectory().toString();
		String path = absDiskPath + "/" + VK_DIR;

		File appDir = new File(path);
		appDir.mkdirs();

		path = path + "/" + "dat0";

		File cacheDir = new File(path);
		cacheDir.mkdir();

		return path;
	}

	

	public static Bitmap getBitmapFromUrl(String url) {
		Bitmap bitmap = null;
		// A null or empty url returns null without touching storage; decodeFile also yields null
		// when the file is missing.
		if (!TextUtils.isEmpty(url)) {
			String filename = CachUtil.convertUrlToFileName(url);

			String absDiskPath = CachUtil.getDirectory(filename);
			String pathFileName = absDiskPath + "/" + filename;

			bitmap = BitmapFactory.decodeFile(pathFileName);
		}

		return bitmap;
	}

	public static String convertUrlToFileName(String url) {
		return url + ".dat";
	}



}
