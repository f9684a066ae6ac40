/*
 * Collects a playlist name from the text field and, on the create button, trims it, inserts a row
 * into MediaStore's external audio playlists with its name and timestamps, shows a toast and
 * finishes; the close button finishes without inserting anything.
 */
package com.obnonia.freemp3downloads.activity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.settings.Settings;

/**
 * Creates a MediaStore playlist with the typed name, then goes back to the list it was opened
 * from. A blank name creates nothing and the screen stays.
 */
public class CreatePlaylistActivity extends FragmentActivity {

	private static final String TAG = "CreatePlaylistActivity";

	private EditText playlistName;

	/**
	 * Runs before onCreate, while the activity has no context yet; this works because Settings
	 * reads its preferences through the Application, not the context passed in.
	 */
	private int color = Settings.instance.getThemeColorID(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_playlist);

		playlistName = (EditText) findViewById(R.id.playlistName);

		findViewById(R.id.createButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Trimming makes a name of only spaces, such as "   ", count as empty, so
						// it shows the empty-name toast.
						String name = playlistName.getText().toString().trim();
						if (name.length() == 0) {
							Toast.makeText(CreatePlaylistActivity.this,
									R.string.msg_playlist_empty_name,
									Toast.LENGTH_SHORT).show();
						} else {
							createPlaylist(name);
							Toast.makeText(CreatePlaylistActivity.this,
									R.string.msg_playlist_created,
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});

		View close = findViewById(R.id.closeButton);
		// Gives the close button the theme colour chosen in the settings.
		close.setBackgroundResource(color);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void createPlaylist(String name) {
		// MediaStore keeps its dates in seconds.
		long now = System.currentTimeMillis() / 1000;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);
		values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
		values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
		Uri uri = getContentResolver().insert(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		Log.d(TAG, "create playlist " + name + ": " + uri);
	}
}
