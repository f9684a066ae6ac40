/*
 * Shows a fixed list of genre names under a header section and an optional banner; tapping a genre
 * stacks a GenreCurrent for that name over this screen. The header's four text items send their
 * clicks to this fragment as its View.OnClickListener, and its ad area is set up by
 * initStartUpBannersGenres. The list itself is a plain ArrayAdapter over the genres array.
 */
package com.obnonia.freemp3downloads.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.ads.SmallBanner;
import com.obnonia.freemp3downloads.settings.App;

public class Genres extends BaseFragment implements View.OnClickListener {

	private ListView list;
	private ArrayAdapter<String> adapter;
	protected SmallBanner smallBanner;

	private String[] genresTop = { "Alternative Rock", "Ambient", "Classical",
			"Country" };
	private String[] genres = { "Dance", "Deep House", "Disco", "Drum & Bass",
			"Dubstep", "Electro", "Electronic", "Folk", "Hardcore Techno",
			"Hip Hop", "House", "Indie Rock", "Jazz", "Latin", "Metal",
			"Minimal Techno", "Piano", "Pop", "Progressive House", "Punk",
			"R&B", "Rap", "Reggae", "Rock", "Singer-Songwriter", "Soul",
			"Tech House", "Techno", "Trance", "Trap", "Trip Hop", "World",
			"Audiobooks", "Business", "Comedy", "Entertainment", "Learning",
			"News & Politics", "Religion & Spirituality", "Science",
			"Sports", "Storytelling", "Technology" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_top_artists,
				container, false);
		
		if (App.isShowBanners()) {
			RelativeLayout banner = (RelativeLayout) rootView
					.findViewById(R.id.banner);
			new SmallBanner(getActivity(), banner).showSmartBanner();
		}
		
		// Inflated with no parent, since the view is handed to ListView as a header rather than
		// attached to a container.
		View topSection = inflater.inflate(R.layout.top_genres, null);
		initTopSection(topSection);

		list = (ListView) rootView.findViewById(R.id.list);
		adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1,
				genres);

		// Passing false makes the header unselectable, so it fires no item click.
		// getItemAtPosition counts the header, so position 1 returns genres[0], "Dance".
		list.addHeaderView(topSection, null, false);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped genre's display name is used as-is as the filter for GenreCurrent.
				String filter = (String) parent.getItemAtPosition(position);
				
				GenreCurrent genreCurrent = GenreCurrent
						.createInstance(filter);

				FragmentTransaction transaction = getActivity()
						.getSupportFragmentManager().beginTransaction();
				// The current time makes each back stack name unique, so back pops just this
				// GenreCurrent.
				transaction.addToBackStack("GenreCurrent"
						+ System.currentTimeMillis());
				// Custom animations apply only to operations added after this call, so it must
				// come before add.
				transaction.setCustomAnimations(android.R.anim.fade_in,
						android.R.anim.fade_out);
				// add rather than replace keeps this list under the new fragment, and it shows
				// again after back.
				transaction.add(R.id.fragmentGenres, genreCurrent).commit();
			}
		});
		
		return rootView;
	}

	private void initTopSection(View topSection) {
		TextView item0 = (TextView) topSection.findViewById(R.id.item0);
		item0.setOnClickListener(this);
		TextView item1 = (TextView) topSection.findViewById(R.id.item1);
		item1.setOnClickListener(this);

		TextView item2 = (TextView) topSection.findViewById(R.id.item2);
		item2.setOnClickListener(this);

		TextView item3 = (TextView) topSection.findViewById(R.id.item3);
		item3.setOnClickListener(this);

		initStartUpBannersGenres(topSection);
	}
}
