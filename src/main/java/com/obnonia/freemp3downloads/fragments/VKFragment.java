/*
 * Abstract base for fragments that page a list of items into an ArrayAdapter using a
 * SoundcloudLoader, which is given the runtime class and this fragment. The fragment exposes
 * getCountItems, getIds and getQuery to that loader. onCreateView inflates the subclass layout,
 * sets countItems to the current size and restarts the loader; endless scrolling repeats this
 * until limit is reached. Results are added through addAllInAdapter and, when isKeepList is set,
 * kept in list. A broadcast receiver, registered in onResume and removed in onPause, redraws the
 * adapter when a download finishes.
 */
package com.obnonia.freemp3downloads.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.api.SoundcloudAPI;
import com.obnonia.freemp3downloads.api.SoundcloudLoader;
import com.obnonia.freemp3downloads.download.DownloadService;
import com.obnonia.freemp3downloads.model.Artist;
import com.obnonia.freemp3downloads.widget.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class VKFragment<T> extends BaseFragment {

	protected final String TAG = this.getClass().getSimpleName();
	protected List<T> list;
	protected ArrayAdapter<T> adapter;
	protected AbsListView grid;
	protected static int LOADER_ID_STATIC = 12345;
	/**
	 * Индекс лоадера в менеджере лоадеров
	 */
	protected int LOADER_ID;
	/**
	 * ID пользователя используемое в запросе
	 */
	protected String id;
	/**
	 * Лайоут, который нужно использовать в данном фрагменте
	 */
	protected int layout;
	protected boolean isRetainInstance = false;
	protected int limit = 500;
	/**
	 * сделать список расширяемым
	 */
	protected boolean isEndlessScroll = true;
	/**
	 * Если true, то загруженные данные сохраняются в list
	 */
	protected boolean isKeepList = true;
	protected Class<?> clz = this.getClass();
	protected LoaderManager.LoaderCallbacks<List<T>> loaderCallbacks;
	private IntentFilter mBroadcastFilter;
	private BroadcastReceiver mDownloadDoneReceiver;
	/**
	 * volatile so a value written here is seen by other threads that read it.
	 */
	protected volatile int countItems;
	/**
	 * Запускался ли уже лоадер
	 */
	protected boolean isFirstCall = true;
	/**
	 * Были ли принудительно накручены данные
	 */
	protected boolean isForceLoad;
	private HashSet<String> set;
	/**
	 * Удаляются ли дублирующиеся данные
	 */
	private boolean isRemoveDuplicates;

	protected VKFragment() {
		list = new ArrayList<T>();
		// clz is already set here, because field initializers run before the constructor body, so
		// the id comes from the runtime subclass name.
		LOADER_ID = clz.getSimpleName().hashCode();
		loaderCallbacks = new LoaderManager.LoaderCallbacks<List<T>>() {

			@Override
			public void onLoaderReset(Loader<List<T>> loader) {
				log("onLoaderReset");

			}

			@Override
			public void onLoadFinished(Loader<List<T>> loader, List<T> items) {
				log("onLoadFinished " + loader);
				// Items go to the adapter and, when kept, also to list, which a recreated view
				// puts back into its new adapter.
				if (items != null) {
					addAllInAdapter(items);
					if (isKeepList) {
						for (T elem : items) {
							list.add(elem);
						}
					}
				} else {
					// A null result counts as a failed page: when the count is positive, it steps
					// back by one page size.
					if (countItems > 0)
						countItems -= SoundcloudAPI.ITEMS_COUNT;
				}
				// заглушка
				jamendoOnLoadFinishedHook(items);
			}

			@Override
			public Loader<List<T>> onCreateLoader(int loaderKey, Bundle args) {
				log("onCreateLoader ");
				return new SoundcloudLoader<List<T>>(getActivity(), clz,
						VKFragment.this);
			}
		};

		mBroadcastFilter = new IntentFilter(DownloadService.ACTION_DONE);

		mDownloadDoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "onReceive");
				// A missing extra gives -1, which matches none of the cases. Every outcome only
				// logs, and the adapter is redrawn in all cases.
				int resultCode = intent.getIntExtra(DownloadService.RESULT_CODE, -1);
				switch (resultCode) {
				case DownloadService.RESULT_OK:
					Log.d(TAG, "onReceive success");
					break;
				case DownloadService.RESULT_CANCELLED:
					Log.d(TAG, "onReceive cancelled");
					break;
				case DownloadService.RESULT_ERROR:
					Log.d(TAG, "onReceive error");
					break;
				}
				adapter.notifyDataSetChanged();
			}
		};
	}

	protected String query = "";

	/**
	 * Переопределить этот метод, чтобы обработать результат загрузки.
	 * 
	 * @param items
	 */
	protected void jamendoOnLoadFinishedHook(List<T> items) {
		return;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on each resume and unregistered on each pause, so download broadcasts are
		// received only while the fragment is resumed.
		getActivity().registerReceiver(mDownloadDoneReceiver, mBroadcastFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(mDownloadDoneReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log("onCreated");
		// Read at onCreate, so a subclass must set isRetainInstance in its constructor for the
		// value to take effect.
		setRetainInstance(isRetainInstance);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(getLayoutID(), container, false);
		grid = (AbsListView) rootView.findViewById(R.id.grid);
		if (isEndlessScroll) {
			grid.setOnScrollListener(new EndlessScrollListener() {

				@Override
				public void onLoadMore(int page, int totalItemsCount) {
					// The number of items already in the adapter (ad rows aside) becomes the next
					// offset. With a limit of 300, paging stops once 300 items are shown.
					if (adapter.getCount() < limit) {
						setCountItems(adapter.getCount());
						getLoaderManager()
								.restartLoader(LOADER_ID, null, loaderCallbacks)
								.forceLoad();
					} else {
						// Past the limit, no further load starts.
						grid.setOverScrollMode(AbsListView.OVER_SCROLL_ALWAYS);
					}
				}
			});
		}

		// Every new view restarts the loader and forces a fresh load, rather than reusing cached
		// results. The load follows the items kept from earlier loads, which the view shows again.
		setCountItems(list.size());
		getActivity().getSupportLoaderManager()
				.restartLoader(LOADER_ID, null, loaderCallbacks).forceLoad();

		log("onCreateView");
		return rootView;
	}

	protected abstract int getLayoutID();

	public int getCountItems() {
		// When duplicates are removed, the count adds the number of distinct keys added so far.
		if (isRemoveDuplicates) {
			return countItems + set.size();
		}
		return countItems;
	}

	public String getIds() {
		return id;
	}

	public void setCountItems(int countItems) {
		this.countItems = countItems;
	}

	@SuppressWarnings("unchecked")
	protected void addAllInAdapter(List<T> list) {
		for (T t : list) {
			if (isRemoveDuplicates) {
				// With duplicate removal on, every item must be an Artist; keys are lowercased
				// names, so "Adele" and "ADELE" give one row.
				Artist artist = (Artist) t;
				String key = artist.getName().toLowerCase();
				if (!set.contains(key)) {
					set.add(key);
					adapter.add(t);
				}
			} else {
				adapter.add(t);
			}
		}
		// Notifies once, after the whole batch is added, instead of after every item.
		adapter.notifyDataSetChanged();
	}

	public String getQuery() {
		return query;
	}

}
