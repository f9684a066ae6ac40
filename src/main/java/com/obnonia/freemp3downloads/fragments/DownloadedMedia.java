/*
 * Lists audio from the device media store that is flagged as music, newest first, under a header
 * section and with native ads mixed into the rows. onCreateView inflates the layout, may show a
 * banner, then initList builds a cursor adapter, wraps it in the ad adapter and starts the loader
 * whose query comes from getCursorLoader. setImage fills each row's cover from the small cover
 * cache, the artist name or a placeholder. A tap stores the position, and loadTracks turns every
 * row of the current cursor into a Track and hands the whole list, with that position, to
 * PlayerActivity.
 */
package com.obnonia.freemp3downloads.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.obnonia.freemp3downloads.download.DownloadState;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.util.cache.ChashManager;
import com.obnonia.freemp3downloads.util.cache.CoverCacheMedia;
import com.obnonia.freemp3downloads.widget.RemoteImageView;

import java.util.ArrayList;

public class DownloadedMedia extends SqlFragment {

	private CoverCacheMedia coverCache;
	protected static final int REQUEST_SONG_MENU = 0;

	public DownloadedMedia() {
		super();
		coverCache =ChashManager.getSmallCoverCache(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_downloaded,
				container, false);
		
		if (App.isShowBanners()) {
			RelativeLayout banner = (RelativeLayout) rootView
					.findViewById(R.id.banner);
			new SmallBanner(getActivity(), banner).showSmartBanner();
		}

		grid = (AbsListView) rootView.findViewById(R.id.grid);
		initList();
		return rootView;
	}

	private void initList() {

		// Each column name binds to the view id at the same index, so artist goes to R.id.title
		// and title to R.id.desc; the two arrays must keep the same length and order.
		String[] uiBindFrom = { "artist", "title", "album", "album_id" };
		int[] uiBindTo = { R.id.title, R.id.desc, R.id.album,
				R.id.remoteImage };

		adapter = new CustomCursorAdapter(getActivity(),
				R.layout.row_downloaded, null, uiBindFrom, uiBindTo, 0, 5);

		View topSection = LayoutInflater.from(getActivity()).inflate(
				R.layout.top_download, null);

		// The header is added before setAdapter because ListView on older platform versions
		// rejects addHeaderView once an adapter is set.
		initStartUpBannersDownload(topSection);
		final NativeAdsAdapter nativeAdsAdapter = MobileCore.buildNativeAdsAdapter(getActivity(), adapter,
		           R.layout.list_item_mc_nativead_with_banner_small);
		// setAdsFrequency(3) sets how often ad rows are placed among the cursor rows of the
		// wrapped adapter.
		nativeAdsAdapter.setAdsFrequency(3);
		
		ListView list = (ListView)grid;
		list.addHeaderView(topSection);
		list.setAdapter(nativeAdsAdapter);


		// initLoader reuses a running loader with LOADER_ID if one exists, with this fragment as
		// callbacks; a new one gets its query from getCursorLoader.
		getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null,
				this);

		// The listener is built by the ad adapter so that taps on ad rows go to it; for other rows
		// the position is stored in currentPosition and passed with currentCursor to loadTracks.
		grid.setOnItemClickListener(nativeAdsAdapter.createOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				currentPosition = position;
				loadTracks(currentPosition, currentCursor);
			}
		}));
	}

	@Override
	protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
		// IS_MUSIC != 0 keeps only files the media scanner marks as music, leaving out ringtones,
		// alarms and notifications in the same table. The null projection returns every column,
		// which loadTracks needs for "_data", "artist_id" and "duration".
		String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
		String sort = MediaStore.Audio.Media.DATE_ADDED + " DESC";
		return new CursorLoader(getActivity(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection,
				null, sort);
	}

	/**
	 * A cached cover for the album id takes precedence. Failing that, the artist name goes to
	 * setImageUrl. With neither, the view shows the placeholder.
	 */
	@Override
	protected void setImage(View view, Context context, Cursor cursor) {
		// "album_id", "artist"
		int albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
		String artistName = cursor.getString(cursor.getColumnIndex("artist"));
		
		RemoteImageView coverAlbum=(RemoteImageView) view.findViewById(R.id.remoteImage);

		log("setImage alb id " + albumId);

		// The cached bitmap wins even when an artist name exists; the URL path is taken only on a
		// cache miss.
		Bitmap bmp = coverCache.getCover(albumId);
		if (bmp != null) {
			coverAlbum.setImageBitmap(bmp);
		} else if(artistName!=null){
			coverAlbum.setImageUrl(artistName);
		} else {
			coverAlbum.setDefaultPlaceholder();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy");
	}

	@Override
	protected void loadTracks(int currentPositionArg, Cursor cursor) {
		ArrayList<Track> list = new ArrayList<Track>();
		// On an empty cursor moveToFirst is false, so the list stays empty and the player is still
		// launched with it.
		if (cursor.moveToFirst()) {
			do {
				Track track = new Track();
				String trackName = cursor.getString(cursor
						.getColumnIndex("title"));
				String trackPath = cursor.getString(cursor
						.getColumnIndex("_data"));

				String trackId = cursor.getString(cursor.getColumnIndex("_id"));
				String albumName = cursor.getString(cursor
						.getColumnIndex("album"));
				String albumId = cursor.getString(cursor
						.getColumnIndex("album_id"));
				String artistId = cursor.getString(cursor
						.getColumnIndex("artist_id"));
				String artistName = cursor.getString(cursor
						.getColumnIndex("artist"));
				// The media store gives duration in milliseconds; integer division drops the
				// remainder, so 215700 ms becomes 215 s.
				int duration = cursor.getInt(cursor
						.getColumnIndex("duration")) / 1000;
				
				log("------------------------------");
				log(trackPath);
				log(trackName);
				log(albumName);
				log(artistName);
				log(duration + " ");
				log("------------------------------");
				
				// Every track built here is marked local and, below, in state FINISHED, since it
				// comes from files already on the device.
				track.setLocal(true);
				
				track.setId(trackId);
				track.setAlbumId(albumId);
				track.setArtistId(artistId);
				
				
				track.setName(trackName);
				track.setAlbumName(albumName);
				track.setArtistName(artistName);
				
				track.setPath(trackPath);
				track.setDuration(duration);
				
				track.setState(DownloadState.FINISHED);
				
				list.add(track);
			} while (cursor.moveToNext());
		}
		// The full list goes to the player, with the tapped position telling which track to start
		// from.
		PlayerActivity.launch(getActivity(), list, currentPositionArg, this);
	}
}
