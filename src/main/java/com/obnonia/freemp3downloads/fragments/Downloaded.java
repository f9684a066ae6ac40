/*
 * Shows finished downloads newest first in a list with an ad header, and opens the player on the
 * full set of finished tracks when a row is tapped. onCreateView inflates the layout and calls
 * initList. initList builds a cursor adapter with no cursor, wraps it in a native-ads adapter and
 * starts the loader whose query getCursorLoader supplies. setImage binds each row's artwork as
 * rows are drawn. A tap rebuilds the whole cursor into Track objects in loadTracks and passes them
 * with the tapped position to PlayerActivity.
 */
package com.obnonia.freemp3downloads.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.NativeAdsAdapter;
import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.PlayerActivity;
import com.obnonia.freemp3downloads.ads.SmallBanner;
import com.obnonia.freemp3downloads.database.AppProvider;
import com.obnonia.freemp3downloads.download.DownloadManager;
import com.obnonia.freemp3downloads.download.DownloadState;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.widget.RemoteImageView;

import java.util.ArrayList;

public class Downloaded extends SqlFragment {
	private DownloadManager dm = DownloadManager.getInstance();
	private CharSequence unknown;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    unknown = getResources().getString(R.string.unknown);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_downloaded, container, false);

		// The small banner is created only when App.isShowBanners() allows it; otherwise the
		// banner container stays empty.
		if(App.isShowBanners()){
			RelativeLayout banner = (RelativeLayout)rootView. findViewById(R.id.banner);
			new SmallBanner(getActivity(),banner).showSmartBanner();

		}
		grid = (AbsListView) rootView.findViewById(R.id.grid);
		
		initList();
		return rootView;
	}

	private void initList() {
		String[] uiBindFrom = { "track_name",
				"album_name", "artist_name",
				"album_image" };
		int[] uiBindTo = { R.id.title, R.id.desc, R.id.album, R.id.remoteImage };

		// The adapter starts with a null cursor; rows appear only once the loader started below
		// delivers data.
		adapter = new CustomCursorAdapter(getActivity(), R.layout.row_downloaded, null, uiBindFrom, uiBindTo, 0, 5);

		// The header is inflated without a parent and gets its ad slots wired by the base class
		// before it is attached to the list.
		View topSection = LayoutInflater.from(getActivity()).inflate(R.layout.top_download, null);
		initStartUpBannersDownload(topSection);
		NativeAdsAdapter nativeAdsAdapter = MobileCore.buildNativeAdsAdapter(getActivity(), adapter, R.layout.list_item_mc_nativead_with_banner_small);
		nativeAdsAdapter.setAdsFrequency(3);
		ListView listView = (ListView)grid;
		// The header is added before setAdapter, which older ListView versions require; calling it
		// afterwards throws there.
		listView.addHeaderView(topSection);

		listView.setAdapter(nativeAdsAdapter);

		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);

		// The inner listener is wrapped by the ads adapter, which handles taps on its own ad rows
		// and hands the others on.
		grid.setOnItemClickListener(nativeAdsAdapter.createOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Stored in the base-class field and passed on unchanged with whatever cursor the
				// fragment currently holds.
				currentPosition = position;
				loadTracks(currentPosition, currentCursor);

			}
		}));
	}
	
	@Override
	protected Loader<Cursor> getCursorLoader(int loaderID, Bundle args) {
		// Rows are matched on the enum's ordinal, so the stored state integers depend on the
		// declaration order of DownloadState. Reordering that enum would change which rows count
		// as finished.
		String WHERE = 
				"state = " + DownloadState.FINISHED.ordinal(); 
		String ORDER_BY = "date_added DESC"; 
		
		return new CursorLoader(
				getActivity(), 
		    	AppProvider.DOWNLOAD_URI, 
		        null, 
		        WHERE, 
		        null, 
		        ORDER_BY);
	}

	@Override
	protected void setImage(View cellView, Context context, Cursor cursor) {
		RemoteImageView img = (RemoteImageView) cellView.findViewById(R.id.remoteImage);
		
		// The row position and the list are passed so the image view can tie the asynchronous
		// image load to this row.
		String img_url = cursor.getString(cursor.getColumnIndex("album_image"));
		int position = cursor.getPosition();
		img.setImageUrl(img_url, position, grid);
	}
			
	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy");
	}

	@Override
	protected void loadTracks(int position, Cursor cursor) {
		log("loadTracks");
		ArrayList<Track> tracks = new ArrayList<Track>();
		// An empty cursor skips the loop, so the player is still launched, with an empty list.
		if (cursor.moveToFirst()) {
			do {
				Track track = new Track();

				String id = cursor.getString(cursor.getColumnIndex("track_id"));
				String name = cursor.getString(cursor.getColumnIndex("track_name"));
				String path = cursor.getString(cursor.getColumnIndex("track_path"));

				String album = cursor.getString(cursor.getColumnIndex("album_name"));
				String artist = cursor.getString(cursor.getColumnIndex("artist_name"));
				String album_id = cursor.getString(cursor.getColumnIndex("album_id"));
				String artist_id = cursor.getString(cursor.getColumnIndex("artist_id"));

				String stream = cursor.getString(cursor.getColumnIndex("track_audio"));
				String download = cursor.getString(cursor.getColumnIndex("track_audiodownload"));
				String img_url = cursor.getString(cursor.getColumnIndex("album_image"));
				int duration = cursor.getInt(cursor.getColumnIndex("track_duration"));

				int iState = cursor.getInt(cursor.getColumnIndex("state"));

				track.setLocal(true);
				track.setId(id);
				track.setAlbumId(album_id);
				track.setArtistId(artist_id);
				track.setName(name);

				// The album name doubles as the genre name because no genre column is read.
				track.setGenreName(album);

				track.setAlbumName(album);
				track.setArtworkUrl(null);

				track.setUserName(artist);
				track.setArtistName(artist);
				// This replaces the null set above, so the artwork ends up as the row's
				// album_image.
				track.setArtworkUrl(img_url);
				track.setDuration(duration);

				track.setStreamUrl(stream);
				track.setPath(path);
				track.setDownloadUrl(download);
				// The state is fixed to FINISHED because the loader query returns only finished
				// rows.
				track.setState(DownloadState.FINISHED);

				tracks.add(track);
			} while (cursor.moveToNext());
		}
		// After the loop the cursor sits past its last row, and the tapped position is passed as
		// given by the click.
		PlayerActivity.launch(getActivity(), tracks, position, this);
	}


}
