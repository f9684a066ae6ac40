package com.obnonia.freemp3downloads.fragments;

import android.os.Bundle;

import com.obnonia.freemp3downloads.activity.MainActivity;

/**
 * Shows the tracks found for a search query, on the same list screen as GenreCurrent. The query
 * arrives in the arguments under EXTRA_QUERY; SoundcloudLoader reads it back through getQuery()
 * (it tells the two screens apart by their exact class).
 */
public class SearchResult extends GenreCurrent {

	private static final String EXTRA_QUERY = "EXTRA_QUERY";

	/**
	 * Use this instead of the constructor. The arguments bundle is restored when the framework
	 * recreates the fragment through the no-argument constructor.
	 */
	public static SearchResult newInstance(String query) {
		SearchResult frag = new SearchResult();
		Bundle b = new Bundle();
		b.putString(EXTRA_QUERY, query);
		frag.setArguments(b);
		return frag;
	}

	/**
	 * MainActivity.isPlaylistCurrent tells of a genre list open on the main screen: GenreCurrent
	 * sets and clears it, the results of a search leave it as it was.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean isPlaylistCurrent = MainActivity.isPlaylistCurrent;
		super.onCreate(savedInstanceState);
		MainActivity.isPlaylistCurrent = isPlaylistCurrent;
		query = getArguments().getString(EXTRA_QUERY);
	}

	@Override
	public void onDestroy() {
		boolean isPlaylistCurrent = MainActivity.isPlaylistCurrent;
		super.onDestroy();
		MainActivity.isPlaylistCurrent = isPlaylistCurrent;
	}
}
