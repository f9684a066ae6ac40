/*
 * Fetches a URL with a blocking GET and returns the body as text, reporting every failure as
 * WSError, so it must run off the main thread.
 */
package com.obnonia.freemp3downloads.util.http;

import android.util.Log;

import com.obnonia.freemp3downloads.util.error.WSError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Caller {

	private static final String TAG = "Caller";

	/**
	 * Performs a GET request and returns the response body decoded as UTF-8. Any status other
	 * than 200, and any I/O failure, is reported as WSError.
	 */
	public static String doGet(String url) throws WSError {
		Log.d(TAG, "doGet " + url);
		HttpURLConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("GET");
			// This call sends the request. A 404, for example, becomes a WSError before any of the
			// body is read.
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// WSError is not an IOException, so the catch below does not rewrap it. The
				// finally block still disconnects.
				throw new WSError("HTTP status " + code + " for " + url);
			}
			in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// The body is decoded as UTF-8 whatever charset the response declares.
			return out.toString("UTF-8");
		} catch (IOException e) {
			throw new WSError(e.toString());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
