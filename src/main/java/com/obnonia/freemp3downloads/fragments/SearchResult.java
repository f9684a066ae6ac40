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
import com.obnonia.freemp3downloads.activity.PlayerActivity;
import com.obnonia.freemp3downloads.adapter.TopSongsAdapter;
import com.obnonia.freemp3downloads.ads.SmallBanner;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;

import java.util.ArrayList;

/**
 * Shows the tracks found for a search query, which arrives in the arguments under EXTRA_QUERY.
 * SoundcloudLoader reads it back through getQuery().
 */
public class SearchResult extends TrackFragment {

	private static final String EXTRA_QUERY = "EXTRA_QUERY";

	public SearchResult() {
		isForceLoad = true;
	}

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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		query = getArguments().getString(EXTRA_QUERY);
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

		// Built after super.onCreateView, which is where grid is assigned.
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
						PlayerActivity.launch(getActivity(),
								(ArrayList<Track>) list, position, SearchResult.this);
					}
				}));

		addAllInAdapter(list);

		return rootView;
	}
}
