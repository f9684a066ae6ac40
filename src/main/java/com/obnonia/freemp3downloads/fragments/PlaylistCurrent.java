/*
 * Shows the tracks of one device playlist, chosen by the id in the fragment arguments, in a list
 * with native ad rows mixed in. The cursor comes from the SqlFragment loader through
 * getCursorLoader, and onLoadFinished keeps it as currentCursor. Tapping a row turns the whole
 * cursor into Track objects and opens the player at that position. Each row's remove button asks
 * for confirmation, then deletes the track from the playlist on a background thread.
 * MainActivity.isPlaylistCurrent is set true in onCreate and false in onDestroy.
 */
package com.obnonia.freemp3downloads.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.NativeAdsAdapter;
import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.activity.PlayerActivity;
import com.obnonia.freemp3downloads.adapter.Holder;
import com.obnonia.freemp3downloads.database.SqlRequest;
import com.obnonia.freemp3downloads.download.DownloadState;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.util.cache.ChashManager;
import com.obnonia.freemp3downloads.widget.RemoteImageView;

import java.util.ArrayList;

public class PlaylistCurrent extends SqlFragment {

	/**
	 * Filled from the arguments in onCreateView; getCursorLoader parses it with Long.valueOf, so a
	 * non-numeric id throws when the loader is created.
	 */
	private String playlistId;
	private static final String PLAYLIST_ID = "playlist_id";
	/**
	 * The loader lives in this fragment's own loader manager, so it never reattaches to another
	 * instance's loader (another playlist), a new view of this instance reattaches to it, and it
	 * goes with the fragment.
	 */
	private static int loaderId = 100;

	/**
	 * The id travels in the arguments bundle rather than a field, because the framework saves
	 * arguments and restores them when it recreates the fragment.
	 */
	public static PlaylistCurrent createInstance(String playlistId) {
		PlaylistCurrent frag = new PlaylistCurrent();
		Bundle args = new Bundle();
		args.putString(PLAYLIST_ID, playlistId);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.isPlaylistCurrent = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_playlist, container,
				false);
		// Must be read before initList, because initLoader can call getCursorLoader at once, and
		// that method needs playlistId.
		playlistId = getArguments().getString(PLAYLIST_ID);
		grid = (AbsListView) rootView.findViewById(R.id.grid);
		log("PLAYLIST ID " + playlistId);
		initList();
		return rootView;

	}

	private void initList() {
		String[] uiBindFrom = { Media.TITLE, Media.ALBUM, Media.ARTIST };

		int[] uiBindTo = { R.id.title, R.id.album, R.id.artist };
		// The adapter starts with a null cursor and is filled when onLoadFinished swaps one in;
		// flags 0 and bannerPos 5 go to CustomCursorAdapter.
		adapter = new CustomCursorAdapter(getActivity(),
				R.layout.row_playlist_current, null, uiBindFrom, uiBindTo, 0, 5);
		NativeAdsAdapter nativeAdsAdapter = MobileCore.buildNativeAdsAdapter(
				getActivity(), adapter,
				R.layout.list_item_mc_nativead_with_banner_small);
		nativeAdsAdapter.setAdsFrequency(3);

		((ListView) grid).setAdapter(nativeAdsAdapter);

		grid.setOnItemClickListener(nativeAdsAdapter
				.createOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Stored so that a RESULT_OK from the song menu, handled in
						// SqlFragment.onActivityResult, can reopen the player at the same index.
						currentPosition = position;
						loadTracks(currentPosition, currentCursor);
					}
				}));
		// initLoader reuses a loader already registered under this id; otherwise it creates one
		// through onCreateLoader, which calls getCursorLoader.
		getLoaderManager().initLoader(loaderId, null, this);

	}

	@Override
	protected Loader<Cursor> getCursorLoader(int loaderKey, Bundle args) {
		// Members of the playlist on the external volume. The null projection returns every
		// column, and setImage and loadTracks need AUDIO_ID, TITLE, DATA, ALBUM_ID, ARTIST_ID and
		// DURATION.
		final Uri uri = MediaStore.Audio.Playlists.Members
				.getContentUri("external", Long.valueOf(playlistId));
		return new CursorLoader(getActivity(), uri,
				null, null, null, null);
	}

	@Override
	protected void setImage(View view, Context context, Cursor cursor) {
		// Called from CustomCursorAdapter.bindView for each visible row, after the title, album
		// and artist texts are bound.
		final String id = cursor.getString(cursor
				.getColumnIndex(Playlists.Members.AUDIO_ID));
		final String name = cursor
				.getString(cursor.getColumnIndex(Media.TITLE));

		ImageView removeB = (ImageView) view.findViewById(R.id.remove);
		removeB.setOnClickListener(removeListener);
		// The tag carries audio id, playlist id and title, so one shared removeListener can tell
		// which row was tapped.
		Holder.Three<String, String, String> value = Holder.create(id, playlistId,
				name);
		removeB.setTag(value);
		final int albumId = cursor.getInt(cursor
				.getColumnIndex(Media.ALBUM_ID));
		RemoteImageView coverAlbum = (RemoteImageView) view
				.findViewById(R.id.remoteImage);
		Bitmap bmp = ChashManager.getSmallCoverCache(getActivity()).getCover(
				albumId);
		// Only a cached cover is shown; a cache miss shows the placeholder and loads nothing here.
		if (bmp != null) {
			coverAlbum.setImageBitmap(bmp);
		} else {
			coverAlbum.setDefaultPlaceholder();
		}
	}

	private View.OnClickListener removeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Unchecked cast; the tag is always a Holder.Three, set in setImage.
			Holder.Three<String, String, String> value = (Holder.Three<String, String, String>) v
					.getTag();
			showDialogRemove(value.one, value.two, value.three);
		}
	};

	private void showDialogRemove(final String id, final String playId,
			final String name) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		// The message joins the remove text, the track title in single quotes and the "from
		// playlist" text.
		String msg = getResources().getString(
				R.string.dialog_remove_from_playlist)
				+ " '" + name + "' " + getString(R.string.dialog_from_playlist);
		adb.setMessage(msg);

		adb.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log(name);
						// The delete runs off the UI thread and nothing here refreshes the list;
						// the row disappears only if the loader sees the data change.
						new Thread(new Runnable() {

							@Override
							public void run() {
								SqlRequest.deleteTrackFromPlaylist(
										getActivity().getApplicationContext(),
										id, Long.valueOf(playId));

							}
						}).start();

					}
				});

		adb.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		adb.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MainActivity.isPlaylistCurrent = false;
	}

	@Override
	protected void loadTracks(int currentPositionArg, Cursor cursor) {
		ArrayList<Track> list = new ArrayList<Track>();
		if (cursor.moveToFirst()) {
			do {
				Track track = new Track();
				String trackName = cursor.getString(cursor
						.getColumnIndex(Media.TITLE));
				String trackPath = cursor.getString(cursor
						.getColumnIndex(Media.DATA));
				String trackId = cursor.getString(cursor
						.getColumnIndex(Playlists.Members.AUDIO_ID));
				String albumName = cursor.getString(cursor
						.getColumnIndex(Media.ALBUM));
				String albumId = cursor.getString(cursor
						.getColumnIndex(Media.ALBUM_ID));
				String artistId = cursor.getString(cursor
						.getColumnIndex(Media.ARTIST_ID));
				String artistName = cursor.getString(cursor
						.getColumnIndex(Media.ARTIST));
				// MediaStore duration is in milliseconds; integer division gives whole seconds, so
				// 215999 becomes 215.
				int duration = cursor.getInt(cursor
						.getColumnIndex(Media.DURATION))/1000;
				log("------------------------------");
				log(trackPath);
				log(trackName);
				log(albumName);
				log(artistName);
				log(duration + " ");
				log("------------------------------");
				// Playlist members are files already on the device, so they are marked local and
				// FINISHED and get no artwork URL.
				track.setLocal(true);
				track.setId(trackId);
				track.setAlbumId(albumId);
				track.setArtistId(artistId);
				track.setName(trackName);
				track.setAlbumName(albumName);
				track.setArtworkUrl(null);
				track.setArtistName(artistName);
				track.setPath(trackPath);
				track.setDuration(duration);
				track.setState(DownloadState.FINISHED);
				list.add(track);
			} while (cursor.moveToNext());
		}
		// The fragment passes itself to the player launch along with the list and the tapped
		// index.
		PlayerActivity.launch(getActivity(), list, currentPositionArg, this);
	}

}
