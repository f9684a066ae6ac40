package com.obnonia.freemp3downloads.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.download.DownloadDeleteService;
import com.obnonia.freemp3downloads.settings.Settings;

/**
 * Row menu of a downloaded track, opened for result by the Downloaded fragment. Play returns
 * RESULT_OK so the fragment plays from that row; add to playlist, delete and close return
 * RESULT_CANCELED.
 */
public class DownloadItemActivity extends FragmentActivity {

	// The keys SqlFragment puts the row's values under.
	public static final String TRACK_ID = "track_id";
	public static final String TRACK_NAME = "track_name";
	public static final String TRACK_PATH = "track_path";

	protected String trackId, trackName, trackPath;

	private int color = Settings.instance.getThemeColorID(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		trackId = getIntent().getStringExtra(TRACK_ID);
		trackName = getIntent().getStringExtra(TRACK_NAME);
		trackPath = getIntent().getStringExtra(TRACK_PATH);

		setContentView(R.layout.activity_download_item);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(trackName);

		findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fragment plays from its last tapped row on RESULT_OK.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.addToPlaylist).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DownloadItemActivity.this,
								AddToPlaylistActivity.class);
						intent.putExtra(AddToPlaylistActivity.TRACK_NAME,
								trackName);
						intent.putExtra(AddToPlaylistActivity.TRACK_PATH,
								trackPath);
						startActivity(intent);
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
				});

		findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service removes the row first and the file only when that succeeded.
				Intent intent = new Intent(DownloadItemActivity.this,
						DownloadDeleteService.class);
				intent.putExtra(DownloadDeleteService.TRACK_ID, trackId);
				intent.putExtra(DownloadDeleteService.TRACK_PATH, trackPath);
				intent.putExtra(DownloadDeleteService.MEDIA_STORE,
						isMediaStore());
				startService(intent);
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});

		View close = findViewById(R.id.closeButton);
		close.setBackgroundResource(color);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Whether the track is a MediaStore row rather than a row of the app's download table. The
	 * delete service removes it from there.
	 */
	protected boolean isMediaStore() {
		return false;
	}
}
