/*
 * Lists top tracks loaded through VKFragment. A limit of 300 stops endless scrolling once that
 * many items are in the adapter. A TopSongsAdapter is wrapped in a native ads adapter, a small
 * banner is shown when banners are enabled, and a tap opens the player on the fragment's
 * accumulated track list.
 */
package com.obnonia.freemp3downloads.fragments;

import android.os.Bundle;
import android.util.Log;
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

public class TopSongs extends VKFragment<Track> {

	public TopSongs() {
		super();
		// Set in the constructor so that the onLoadMore check in the base compares against 300
		// instead of the default 500.
		limit = 300;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container,
				savedInstanceState);
		if (App.isShowBanners()) {
			RelativeLayout banner = (RelativeLayout) rootView
					.findViewById(R.id.banner);
			SmallBanner smallBanner = new SmallBanner(getActivity(), banner);
			smallBanner.showSmartBanner();
		}
		// Assigned after super.onCreateView has restarted the loader; results reach this adapter
		// later, through onLoadFinished and addAllInAdapter.
		adapter = new TopSongsAdapter(getActivity(), grid);
		NativeAdsAdapter nativeAdsAdapter = MobileCore
				.buildNativeAdsAdapter(getActivity(), adapter,
						R.layout.list_item_mc_nativead_with_banner);
		nativeAdsAdapter.setAdsFrequency(3);

		ListView listView = (ListView) grid;
		listView.setAdapter(nativeAdsAdapter);

		listView.setOnItemClickListener(nativeAdsAdapter.createOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The cast holds because the base constructor creates list as an ArrayList; it
				// holds every item kept from all loaded pages.
				PlayerActivity.launch(getActivity(), (ArrayList<Track>) list,
						position, TopSongs.this);
			}
		}));
		// Puts items kept from earlier loads into the new adapter, so a recreated view shows them
		// before more pages arrive.
		addAllInAdapter(list);
		Log.i("onCreateView", "top song");
		return rootView;
	}

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_top_songs;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the rows on each resume, so track state changes made while away are shown.
		adapter.notifyDataSetChanged();
	}
}
