/*
 * Abstract base for fragments that show a loader's Cursor in a CustomCursorAdapter. Subclasses
 * supply the loader (getCursorLoader), extra per-row binding (setImage) and the step that turns
 * the cursor into a player launch (loadTracks). onLoadFinished swaps each new cursor into the
 * adapter and keeps it in currentCursor. A row's menu button opens a track menu activity for
 * result, and a RESULT_OK for REQUEST_SONG_MENU calls loadTracks with the stored position and
 * cursor. onResume swaps Downloaded and DownloadedMedia for each other when a setting says the
 * other one should be shown.
 */
package com.obnonia.freemp3downloads.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.DownloadItemActivity;
import com.obnonia.freemp3downloads.activity.DownloadItemMediaActivity;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.settings.Settings;

public abstract class SqlFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Taken from the runtime subclass, so logs show for example "PlaylistCurrent".
	 */
	protected final String TAG = this.getClass().getSimpleName();
	protected static final int REQUEST_SONG_MENU = 0;
	protected Cursor currentCursor;
	protected CustomCursorAdapter adapter;
	protected Class<?> clz = getClass();
	/**
	 * Computed in a field initializer from the runtime class name, so each subclass gets its own
	 * id unless two names have equal hashes.
	 */
	protected int LOADER_ID = clz.getSimpleName().hashCode();
	protected AbsListView grid;
	protected String id;
	protected boolean isFirstCall = true;
	protected int currentPosition;
	private TextView txtFreeAppLeft;
	private TextView txtFreeAppRight;

	@Override
	public void onDestroy() {
		super.onDestroy();
		log("onDestroy");
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean isPhoneMusicIn = Settings.instance
				.isPhoneMusicInDownloaded(getActivity());
		boolean isReplaceFrag = false;
		Fragment replacement = null;

		// Exact class comparison, so a subclass of Downloaded or DownloadedMedia never triggers a
		// swap.
		if (getClass() == Downloaded.class) {
			if (isPhoneMusicIn) {
				replacement = new DownloadedMedia();
				isReplaceFrag = true;
			}
		} else if (getClass() == DownloadedMedia.class) {
			if (!isPhoneMusicIn) {
				replacement = new Downloaded();
				isReplaceFrag = true;
			}
		}

		if (isReplaceFrag) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.setCustomAnimations(android.R.anim.fade_in,
					android.R.anim.fade_out);
			// For example, Downloaded resumed while the phone-music setting is on is replaced in
			// fragmentConteiner by DownloadedMedia, with a fade.
			transaction.replace(R.id.fragmentConteiner, replacement)
					.commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK for the song menu relaunches the player; any other result is just
		// logged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_SONG_MENU:
				log("onActivityResult true: position " + currentPosition);
				loadTracks(currentPosition, currentCursor);
				break;
			}
		} else {
			log("onActivityResult false");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreated");
		setRetainInstance(false);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		log("onActivityCreated");
	}

	protected abstract Loader<Cursor> getCursorLoader(int loaderKey, Bundle args);

	@Override
	public Loader<Cursor> onCreateLoader(int loaderKey, Bundle args) {
		return getCursorLoader(loaderKey, args);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored and currentCursor keeps the previous one; the loader, not this
		// code, closes old cursors.
		if (adapter != null && cursor != null) {
			adapter.swapCursor(cursor);
			currentCursor = cursor;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (adapter != null) {
			adapter.swapCursor(null);
		}
	}

	protected abstract void loadTracks(int currentPositionArg, Cursor cursor);

	/**
	 * Wraps SimpleCursorAdapter so that each row also gets a menu button listener and the
	 * subclass's setImage binding.
	 */
	protected class CustomCursorAdapter extends SimpleCursorAdapter {
		private int row;
		private Context ctx;
		private View.OnClickListener menuTrackListener;
		protected LayoutInflater mInflater;
		private int bannerPos;

		public CustomCursorAdapter(Context context, int row, Cursor c,
				String[] from, int[] to, int flags, int bannerPos) {
			super(context, row, c, from, to, flags);
			this.row = row;
			this.ctx = context;
			mInflater = LayoutInflater.from(context);
			this.bannerPos = bannerPos;
			menuTrackListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The tag holds the row position set in getView; getItem returns the adapter's
					// cursor moved to that row.
					int position = (Integer) v.getTag();
					currentPosition = position;
					Cursor cursor = (Cursor) getItem(position);
					if (cursor != null) {
						// clz is the runtime class. Downloaded rows use the app's own track_*
						// columns, and every other subclass uses MediaStore columns.
						if (clz == Downloaded.class) {
							final String trackId = cursor
									.getString(cursor
											.getColumnIndex("track_id"));
							final String trackName = cursor
									.getString(cursor
											.getColumnIndex("track_name"));
							final String trackPath = cursor
									.getString(cursor
											.getColumnIndex("track_path"));
							final String dur = cursor.getString(cursor
									.getColumnIndex("track_duration"));
							Intent intent = new Intent(getActivity(),
									DownloadItemActivity.class);
							log(trackId + " " + trackName + " " + trackPath
									+ " " + dur);
							intent.putExtra("track_id",
									trackId);
							intent.putExtra("track_name",
									trackName);
							intent.putExtra("track_path",
									trackPath);
							startActivityForResult(intent,
									REQUEST_SONG_MENU);
						} else {
							final String fullpath = cursor.getString(cursor
									.getColumnIndex(Media.DATA));
							final String trackName = cursor.getString(cursor
									.getColumnIndex(Media.TITLE));
							// The MediaStore id is read as an int and sent as a String, the same
							// extra type the Downloaded branch sends.
							final int trackId = cursor.getInt(cursor
									.getColumnIndex(Media._ID));
							Log.d(TAG, trackId
									+ " " + trackName + " " + fullpath);
							Intent intent = new Intent(getActivity(),
									DownloadItemMediaActivity.class);
							intent.putExtra("track_path",
									fullpath);
							intent.putExtra("track_name",
									trackName);
							intent.putExtra("track_id",
									String.valueOf(trackId));
							startActivityForResult(intent,
									REQUEST_SONG_MENU);
						}
					}
				}
			};
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// super.getView binds the row through bindView, which also calls setImage, so the
			// texts and the image are set before the lines below run.
			View view = super.getView(position, convertView, parent);
			if (view == null) {
				view = View.inflate(mContext, row, null);
			}
			ImageButton menuButton = (ImageButton) view
					.findViewById(R.id.menuButton);
			RelativeLayout banner = (RelativeLayout) view
					.findViewById(R.id.banner);
			// Every row layout must contain R.id.banner, since it is used without a null check; it
			// is emptied on each call because recycled views keep old children.
			banner.removeAllViews();
			if (App.isShowBanners()
					&& bannerPos != -1
					&& position % bannerPos == 0) {
			}

			if (menuButton != null) {
				menuButton.setOnClickListener(menuTrackListener);
				// Rewritten on every call, because a recycled view may have held a different
				// position.
				menuButton.setTag(position);
			}
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			// Runs after super.bindView, so the subclass sees a row whose text views are already
			// bound.
			setImage(view, context, cursor);
		}
	}

	protected abstract void setImage(View view, Context context, Cursor cursor);

}
