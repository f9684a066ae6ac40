/*
 * Shows one album's tracks in a list, with a header that holds the album title and artist name,
 * plus the player bar from the parent fragment. newInstance packs the album id, artist name, album
 * name and image URL into the fragment arguments. onCreate reads them back into fields and into
 * the inherited id. onCreateView then builds the list, attaches the header and fills a fresh
 * adapter from the inherited track list. The constructor turns off the inherited isEndlessScroll
 * flag.
 */
package com.obnonia.freemp3downloads.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.adapter.AlbumAdapter;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.widget.RemoteImageView;

import java.util.List;

public class Album extends AlbumArtistFragment {
	protected static final String ARTIST_NAME = "artist_name";
	protected static final String NAME = "album_name";
	protected static final String IMAGE = "album_image";

	protected static final String ID = "album_id";

	private RemoteImageView albumImage;
	private TextView albumTitle;

	private String albumName;
	
	private String albumImageUrl;

	private String artistName;

	private TextView artistTitle;

	public Album() {
		isEndlessScroll = false;
	}
	
	
	public String getArtistName() {
		return artistName;
	}


	/**
	 * Use this rather than the bare constructor: onCreate reads getArguments() without a null
	 * check, so an Album made without arguments fails there.
	 */
	public static Fragment newInstance(String albumId, String artistName, String albumName, String albumImage) {
		Bundle b = new Bundle();
		b.putString(ID, albumId);
		b.putString(ARTIST_NAME, artistName);
		b.putString(NAME, albumName);
		b.putString(IMAGE, albumImage);
		Album fr = new Album();
		fr.setArguments(b);
		return fr;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getArguments();
		// id is the inherited field, so the parent sees the album id under its own name.
		id = b.getString(ID);
		albumName = b.getString(NAME);
		artistName = b.getString(ARTIST_NAME);
		albumImageUrl = b.getString(IMAGE);
		log(b.getString(ID) + " - ID album");
	}

	@Override
	protected void jamendoOnLoadFinishedHook(List<Track> data) {
		// Only the first loaded track is read, and an empty result leaves the header image as it
		// was.
		if (!data.isEmpty()) {
			Track t = data.get(0);
			albumImage.setImageUrl(t.getArtistName());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);

		ListView albumList = (ListView) grid;
		
		RelativeLayout header = (RelativeLayout) inflater.inflate(R.layout.fragment_album_header, null);
		// The header is added before setAdapter, which older ListView versions require; passing
		// false keeps the header row from being selectable.
		albumList.addHeaderView(header, null, false);
		adapter = new AlbumAdapter(getActivity(), grid, 3);
		albumList.setAdapter(adapter);
		// Tracks already held in the inherited list are pushed into the new adapter, so a
		// recreated view is not left empty.
		addAllInAdapter(list);

		// These ids belong to the header just added; ListView's lookup also searches its header
		// views, so they are found before any layout pass.
		albumImage = (RemoteImageView) v.findViewById(R.id.image);
		albumTitle = (TextView) v.findViewById(R.id.title);
		
		// If the name is null, the header keeps the layout's own text and the case is only logged.
		if (albumName == null) {
			Log.d(TAG, "Album name is NULL");
		} else {
			albumTitle.setText(albumName);
		}
		
		artistTitle = (TextView) v.findViewById(R.id.desc);

		if (artistName == null) {
			Log.d(TAG, "Artist name is NULL");
		} else {
			artistTitle.setText(artistName);
		}
		
		return v;
	}

	@Override
	protected int getLayoutID() {
		// Album and Artist share this layout and differ only in the header they inflate.
		return R.layout.fragment_artist_album;
	}

}
