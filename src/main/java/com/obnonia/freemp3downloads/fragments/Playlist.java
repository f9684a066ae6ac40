/*
 * Lists the device's playlists from the media store with native ads and a footer section, each row
 * carrying a remove button. Tapping a row reads the playlist id from the cursor and stacks a
 * PlaylistCurrent for it. Remove asks for confirmation, then deletes the playlist by name on a
 * worker thread and posts the outcome as a toast through handler. loadTracks is empty here, since
 * rows open a playlist instead of the player.
 */
package com.obnonia.freemp3downloads.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.NativeAdsAdapter;
import com.evlelix.co.R;
import com.obnonia.freemp3downloads.ads.SmallBanner;
import com.obnonia.freemp3downloads.database.SqlRequest;
import com.obnonia.freemp3downloads.settings.App;

public class Playlist extends SqlFragment implements View.OnClickListener {

	protected SmallBanner smallBanner;
	/**
	 * A Handler made at field initialisation is bound to the looper of the thread that creates the
	 * fragment, normally the main thread, so runnables posted to it run there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_playlist, container,
				false);

		grid = (AbsListView) rootView.findViewById(R.id.grid);

		if (App.isShowBanners()) {
			RelativeLayout banner = (RelativeLayout) rootView
					.findViewById(R.id.banner);
			smallBanner = new SmallBanner(getActivity(), banner)
					.showSmartBanner();
		}

		log("onCreateView");

		initList();
		return rootView;
	}

	private void initList() {
		String[] uiBindFrom = { "name" };
		int[] uiBindTo = { R.id.title };

		adapter = new CustomCursorAdapter(getActivity(),
				R.layout.row_playlist, null, uiBindFrom, uiBindTo, 0, -1);

		final NativeAdsAdapter nativeAdsAdapter = MobileCore.buildNativeAdsAdapter(getActivity(), adapter,
		           R.layout.list_item_mc_nativead_with_banner_small);
		nativeAdsAdapter.setAdsFrequency(3);
		
        ListView listView = (ListView)grid;

		View bottomSection = LayoutInflater.from(getActivity()).inflate(
				R.layout.bottom_playlist, null);
 	   // The footer is added before setAdapter for the same reason as headers on older ListView
 	   // versions.
 	   initStartUpBannersPlaylist(bottomSection);

		listView.addFooterView(bottomSection);
		listView.setAdapter(nativeAdsAdapter);

		// Unlike the other lists, this listener is not wrapped by the ad adapter. Footer rows
		// carry null data, so getItemAtPosition returns null for them and the null check skips
		// them.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Cursor c = (Cursor) parent.getItemAtPosition(position);
				if (c != null) {
					String playlistId = c.getString(c
							.getColumnIndex(MediaStore.Audio.Playlists._ID));
					PlaylistCurrent playListCurrent = PlaylistCurrent
							.createInstance(playlistId);

					FragmentTransaction transaction = getActivity()
							.getSupportFragmentManager().beginTransaction();
					// Naming the back stack entry by playlist id ties each pushed screen to the
					// playlist it shows.
					transaction.addToBackStack("PlaylistCurrent" + playlistId);
					transaction.setCustomAnimations(android.R.anim.fade_in,
							android.R.anim.fade_out);
					transaction.add(R.id.fragmentConteiner2, playListCurrent)
							.commit();
				}
			}
		});

		// restartLoader drops any loader already running with LOADER_ID and queries again, so each
		// new view reloads the playlists instead of reusing an older result.
		getActivity().getSupportLoaderManager().restartLoader(LOADER_ID, null,
				this);
	}

	@Override
	protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
		// With no projection, selection or sort, every column of every playlist comes back in
		// provider order.
		return new CursorLoader(getActivity(),
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null,
				null, null);
	}

	@Override
	protected void setImage(View view, Context context, Cursor cursor) {
		String playlistName = cursor.getString(cursor
				.getColumnIndex(MediaStore.Audio.Playlists.NAME));
		// One shared listener serves all rows; the playlist name stored in the tag tells it which
		// row was tapped. Recycled row views get a new tag on every bind.
		ImageView removeB = (ImageView) view.findViewById(R.id.remove);
		removeB.setOnClickListener(removeListener);
		removeB.setTag(playlistName);
	}

	private View.OnClickListener removeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String name = (String) v.getTag();

			showDialogRemove(name);
		}
	};

	private void showDialogRemove(final String name) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		String msg = getResources().getString(
				R.string.dialog_remove_message_playlist)
				+ name;
		adb.setMessage(msg);
		adb.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						log(name);
						// The delete runs off the main thread. Only the result message is posted
						// back through handler. The worker uses the application, since the screen
						// may be gone before it is done.
						final Context ctx = getActivity().getApplicationContext();
						new Thread(new Runnable() {
							@Override
							public void run() {
								// isSuccess picks the message: on success the name comes before
								// the deleted text, on failure the name follows the failure text.
								boolean isSuccess = SqlRequest.deletePlaylist(
										ctx,
										name);
								final String s = isSuccess ? name
										+ " "
										+ ctx.getString(R.string.dialog_has_been_deleted)
										: ctx.getString(R.string.dialog_has_been_deleted_fail)
												+ " " + name;
								// The toast is shown from the main thread by posting to handler,
								// since the worker thread cannot show it itself.
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(ctx, s,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}).start();
					}
				});

		adb.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Cancel only closes the dialog; nothing is deleted.
						dialog.dismiss();
					}
				});
		adb.show();
	}

	@Override
	protected void loadTracks(int currentPositionArg, Cursor cursor) {
	}

}
