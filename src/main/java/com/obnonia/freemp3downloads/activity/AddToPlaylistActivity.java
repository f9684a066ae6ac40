/*
 * Lists the device's audio playlists and adds the track named by the TRACK_NAME extra to the one
 * tapped. A CursorLoader queries MediaStore, and the loader callbacks swap its cursor into the
 * adapter. A tap reads the row's playlist ID and runs SqlRequest.addToPlaylist on a worker thread,
 * then posts back through the handler to toast the outcome and close. The add button opens
 * CreatePlaylistActivity.
 */
package com.obnonia.freemp3downloads.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.database.SqlRequest;
import com.obnonia.freemp3downloads.settings.Settings;

public class AddToPlaylistActivity extends FragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private TextView mClose;
	private ImageView mNew;
	private ListView list;

	protected CustomCursorAdapter adapter;

	public static final String TRACK_NAME = "track_names";
	public static final String TRACK_PATH = "track_paths";

	private String trackName, trackPath;

	private int color = Settings.instance.getThemeColorID(this);

	/**
	 * Created with the activity on the main thread, so runnables posted from the worker run where
	 * views and toasts may be touched.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		trackName = getIntent().getStringExtra(TRACK_NAME);
		trackPath = getIntent().getStringExtra(TRACK_PATH);

		setContentView(R.layout.activity_add_to_playlist);
		list = (ListView) findViewById(R.id.grid);

		mNew = (ImageView) findViewById(R.id.newButton);
		mNew.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddToPlaylistActivity.this,
						CreatePlaylistActivity.class);
				startActivity(intent);
			}
		});

		mClose = (TextView) findViewById(R.id.closeButton);
		mClose.setBackgroundResource(color);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initList();
	}

	private void initList() {
		String[] uiBindFrom = { MediaStore.Audio.Playlists.NAME };
		int[] uiBindTo = { R.id.title };

		// Starts with no cursor, so the list is empty until onLoadFinished supplies one; the NAME
		// column is shown in each row's title view.
		adapter = new CustomCursorAdapter(this, R.layout.row_add_to_playlist,
				null, uiBindFrom, uiBindTo, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {

				Cursor cursor = (Cursor) listView.getItemAtPosition(position);
				if (cursor != null) {
					// The row's _ID column is present because the loader asks for every column
					// (null projection), and it is parsed to a long for the insert.
					final String playlistId = cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Playlists._ID));

					new Thread(new Runnable() {
						@Override
						public void run() {
							// The returned int is used as a string resource ID, so the toast reads
							// as the track name followed by that message.
							final int msg = SqlRequest.addToPlaylist(
									getApplicationContext(), trackName,
									Long.valueOf(playlistId));
							handler.post(new Runnable() {
								public void run() {
									Toast.makeText(AddToPlaylistActivity.this,
											trackName + " "
													+ getResources().getString(msg),
											Toast.LENGTH_SHORT).show();
									// The screen closes only after the insert has returned,
									// whichever message it produced.
									finish();
								}
							});
						}
					}).start();
				}
			}
		});

		// If a loader with this ID already exists, it is reused across recreation instead of
		// querying again; results arrive in onLoadFinished.
		getSupportLoaderManager().initLoader(12345, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		return new CursorLoader(this, uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored here, leaving the previous rows in place.
		if (adapter != null && cursor != null) {
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			// Drops the cursor so the adapter stops reading one the loader is about to close.
			adapter.swapCursor(null);
		}
	}

	/**
	 * Binds cursor columns to row views exactly as SimpleCursorAdapter does.
	 */
	protected class CustomCursorAdapter extends SimpleCursorAdapter {

		public CustomCursorAdapter(Context context, int row, Cursor c,
				String[] uiBindFrom, int[] uiBindTo, int flags) {
			super(context, row, c, uiBindFrom, uiBindTo, flags);
			LayoutInflater.from(context).inflate(row, null);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
		}
	}
}
