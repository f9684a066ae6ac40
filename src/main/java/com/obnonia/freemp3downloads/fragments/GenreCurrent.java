/*
 * Shows the tracks of one genre in a list with native ads and opens the player on the tapped
 * track. The genre name travels through the fragment arguments set by createInstance and is read
 * back in onCreate. The constructor sets the inherited isForceLoad and limit fields before any
 * lifecycle call. While the fragment lives, MainActivity.isPlaylistCurrent is true; onDestroy sets
 * it back to false.
 */
package com.obnonia.freemp3downloads.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.NativeAdsAdapter;
import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.activity.PlayerActivity;
import com.obnonia.freemp3downloads.adapter.TopSongsAdapter;
import com.obnonia.freemp3downloads.ads.SmallBanner;
import com.obnonia.freemp3downloads.settings.App;

import java.util.ArrayList;

public class GenreCurrent extends TrackFragment {

	private static final String EXTRA_GENRE_NAME = "EXTRA_GENRE_NAME";
	private String genreName;

	public GenreCurrent() {
		isForceLoad = true;
		limit = 3000;
	}

	/**
	 * The genre goes into the arguments bundle rather than a field because the system restores
	 * fragments through the no-argument constructor and keeps only the arguments.
	 */
	public static GenreCurrent createInstance(String genre) {
		GenreCurrent frag = new GenreCurrent();
		Bundle b = new Bundle();
		b.putString(EXTRA_GENRE_NAME, genre);
		frag.setArguments(b);
		return frag;
	}

	public String getGenre() {
		return genreName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.isPlaylistCurrent = true;
		// getArguments() is null unless the fragment came from createInstance, so direct
		// construction fails here.
		genreName = getArguments().getString(EXTRA_GENRE_NAME);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity.isPlaylistCurrent = false;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_top_songs;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);

		if (App.isShowBanners()) {
			RelativeLayout banner = (RelativeLayout) rootView
					.findViewById(R.id.banner);
			new SmallBanner(getActivity(), banner).showSmartBanner();
		}

		// The adapter needs grid, which exists only after super.onCreateView has run.
		adapter = new TopSongsAdapter(getActivity(), grid);

		final NativeAdsAdapter nativeAdsAdapter = MobileCore.buildNativeAdsAdapter(getActivity(), adapter,
		           R.layout.list_item_mc_nativead_with_banner_small);
		nativeAdsAdapter.setAdsFrequency(3);
		
        ListView listView = (ListView) grid;
        listView.setAdapter(nativeAdsAdapter);
        
		listView.setOnItemClickListener(nativeAdsAdapter
				.createOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The whole track list goes to the player with the tapped position,
						// through a raw ArrayList cast.
						PlayerActivity.launch(getActivity(),
								(ArrayList) list, position, GenreCurrent.this);
					}
				}));

		addAllInAdapter(list);

		return rootView;
	}
}
