/*
 * Runs SqlRequest.initDownload in a support AsyncTaskLoader, so the download table is read off the
 * main thread. The loader delivers no data, only completion.
 */
package com.obnonia.freemp3downloads.database;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

public class SqlLoader {

	protected static final String TAG = "SqlLoader";

	private SqlLoader() {

		// empty
	}

	public static Loader<Void> initDownload(final Context ctx) {
		return new AsyncTaskLoader<Void>(ctx) {
			@Override
			public Void loadInBackground() {
				SqlRequest.initDownload(ctx);
				return null;
			}
		};
	}
}
