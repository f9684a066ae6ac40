/*
 * Shows an artist's tracks in a list, with a header that holds the artist name and image, plus the
 * inherited player bar. newInstance stores the artist id, name and image URL in the arguments,
 * putting the id under the same "album_id" key that Album uses. onCreate reads the arguments back
 * and sets the inherited query to the trimmed artist name. onCreateView builds the list, and
 * tapping a row opens PlayerActivity with the whole track list.
 */
package com.obnonia.freemp3downloads.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.PlayerActivity;
import com.obnonia.freemp3downloads.adapter.ArtistAdapter;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.widget.RemoteImageView;

import java.util.ArrayList;

public class Artist extends AlbumArtistFragment {
	protected static final String ARTIST_NAME = "artist_name";
	private static final String TRACK_NAME = "track_name";
	protected static final String IMAGE = "album_image";

	protected static final String ID = "album_id";

	private RemoteImageView albumImage;
	private TextView artistTitle;

	private String artistName;

	private String trackName;
	
	private String albumImageUrl;
	


	/**
	 * Use this rather than the bare constructor: onCreate reads the arguments without a null
	 * check.
	 */
	public static Fragment newInstance(String artistId, String artistName, String albumImage) {
		Bundle b = new Bundle();
		b.putString(ID, artistId);
		b.putString(ARTIST_NAME, artistName);
		b.putString(IMAGE, albumImage);
		Artist fr = new Artist();
		fr.setArguments(b);
		return fr;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		id = b.getString(ID);
		artistName = b.getString(ARTIST_NAME);
		trackName = b.getString(TRACK_NAME);
		// artistName must be non-null, or trim throws NullPointerException; for example " Name "
		// becomes the query "Name".
		query = artistName.trim();
		albumImageUrl = b.getString(IMAGE);
		log(b.getString(ID) + " - ID album");
	}
	
	private Handler handler = new Handler();
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		ListView artistList = (ListView) grid;
		
		RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.fragment_artist_header, null);
		artistList.addHeaderView(header, null, false);
		// The adapter is given the artist name as well as the list view.
		adapter = new ArtistAdapter(getActivity(), grid, 3, artistName);
		artistList.setAdapter(adapter);
		// The position counts the header row; PlayerActivity.launch takes it off for Artist.
		artistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The cast requires the inherited list to be an ArrayList; any other List type
				// throws ClassCastException here.
				PlayerActivity.launch(getActivity(), (ArrayList<Track>) list, position, Artist.this);
			}
		});
		// Tracks already held are pushed into the new adapter after it is attached to the list.
		addAllInAdapter(list);

		//начало просто установка заголовка

		albumImage = (RemoteImageView) v.findViewById(R.id.image);
		albumImage.setImageUrl(artistName);
		artistTitle = (TextView) v.findViewById(R.id.title);
		artistTitle.setText(artistName);
		//конец
		return v;
	}

	@Override
	protected int getLayoutID() {
		// Artist and Album share this layout; only the inflated header differs.
		return R.layout.fragment_artist_album;
	}
}
