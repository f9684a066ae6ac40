package com.obnonia.freemp3downloads.activity;

import android.os.Bundle;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.fragments.Artist;

/**
 * Shows the Artist fragment for the artist passed in the intent. PlayerActivity.menuLaunchArtist
 * sends the artist id under "album_id", with "artist_name" and "album_image".
 */
public class ArtistActivity extends BaseActivity {

	public static final String ARTIST_ID = "album_id";
	public static final String ARTIST_NAME = "artist_name";
	public static final String ALBUM_IMAGE = "album_image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		// On a recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			String artistId = getIntent().getStringExtra(ARTIST_ID);
			String artistName = getIntent().getStringExtra(ARTIST_NAME);
			String albumImage = getIntent().getStringExtra(ALBUM_IMAGE);
			log(artistId + " " + artistName + " " + albumImage);

			replaceFragment(R.id.fragment_container,
					Artist.newInstance(artistId, artistName, albumImage));
		}
	}
}
