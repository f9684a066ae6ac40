/*
 * Drives the browsing screens through Robolectric: the top-songs list and its paging, the genres
 * screen and its back stack, search with its saved suggestions, and the JSON parsing and client-id
 * choice behind them. Each UI test builds a MainActivity and acts on it with selections, taps and
 * back presses. It then uses idleUntil to wait until background loads fill a ListView, and checks
 * the ids or titles of the Track items it holds. Settings.USER_ID_REMOTE and
 * Settings.SC_IDS_REMOTE_ID are static, so each test that depends on them assigns them before
 * building anything. Private helpers find fragments, wait for exact row counts, tap rows, reach
 * the toolbar's SearchView and read the suggestion provider.
 */
package com.obnonia.freemp3downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.ListView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.activity.SearchResultActivity;
import com.obnonia.freemp3downloads.api.JsonToObjects;
import com.obnonia.freemp3downloads.api.SoundcloudAPI;
import com.obnonia.freemp3downloads.fragments.GenreCurrent;
import com.obnonia.freemp3downloads.fragments.Genres;
import com.obnonia.freemp3downloads.fragments.TopSongs;
import com.obnonia.freemp3downloads.fragments.VKFragment;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.settings.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.Host;

public class BrowseTest extends AppTestCase {

	/** Marina Vale's favourites, in the order the API gives them. */
	private static final String[] MARINA_FAVOURITES = { "310001", "310005", "310017", "310009",
			"310013", "310019", "310002", "310006", "310010", "310014", "310020", "310026",
			"310003", "310007", "310011", "310015", "310021", "310027", "310004", "310012",
			"310016", "310028", "310029", "310030", "310018" };

	/**
	 * The first page holds 20 rows in API order. Selecting the last row asks for the next page,
	 * which brings the list to all 25 favourites. Tapping a row then makes that track the
	 * playlist's selected track.
	 */
	@Test
	public void topSongsListRemoteUsersFavouritesPagesOnScrollAndPlaysTappedRow() {
		// TopSongs reads this static when it loads, so it is set before the activity is built.
		Settings.USER_ID_REMOTE = "201000001";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView rows = rows(fragment(main, TopSongs.class), R.id.grid, 20);
		assertEquals(Arrays.asList(MARINA_FAVOURITES).subList(0, 20), ids(rows));

		// Selecting the last row is what triggers the next page. rows() waits for at least 25, and
		// its exact check fails if a page is loaded twice.
		rows.setSelection(rows.getCount() - 1);
		rows = rows(fragment(main, TopSongs.class), R.id.grid, 25);
		assertEquals(Arrays.asList(MARINA_FAVOURITES), ids(rows));

		// tap returns the position it tapped, so the expected id comes from the same index: 22
		// gives MARINA_FAVOURITES[22], which is 310029.
		int position = tap(rows, 22);
		assertEquals(MARINA_FAVOURITES[position], App.getInstance().getPlayerEngineInterface()
				.getPlaylist().getSelectedTrack().getId());
	}

	/**
	 * Only 20 rows are loaded before the view is torn down. The rebuilt view must show exactly the
	 * 25 favourites in order, with no row missing or repeated.
	 */
	@Test
	public void aNewViewOfTopSongsShowsItsKeptRowsAndLoadsOnlyWhatFollowsThem() {
		Settings.USER_ID_REMOTE = "201000001";
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TopSongs top = fragment(main, TopSongs.class);
		rows(top, R.id.grid, 20);
		// commitNow runs the detach and attach at once, so the new view exists before the loaders
		// are checked.
		main.getSupportFragmentManager().beginTransaction().detach(top).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(top).commitNow();
		// Waiting until no loader runs lets any page started by the new view finish first. A page
		// loaded twice would then show up as more than 25 rows.
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return !main.getSupportLoaderManager().hasRunningLoaders();
			}
		}));
		// rows() looks up top.getView() again, so it reads the rebuilt list, not the old one.
		assertEquals(Arrays.asList(MARINA_FAVOURITES), ids(rows(top, R.id.grid, 25)));
	}

	/**
	 * The header's item1 button opens a three-track genre list, and tapping a track plays it. A
	 * back press closes that list. Tapping Jazz in the list then opens a second genre list, which
	 * makes the only back-stack entry, and a further back press empties the stack and the genre
	 * container.
	 */
	@Test
	public void genreTapOpensItsTracksOnTheBackStackTrackTapPlaysAndBackReturns() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Navigation item 1 shows the Genres fragment.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		Genres genres = fragment(main, Genres.class);

		genres.getView().findViewById(R.id.item1).performClick();
		ListView ambient = genreRows(main);
		assertEquals(Arrays.asList("Blue Ocean Lullaby", "Slow Tides", "Fog Over the Pier"),
				titles(ambient));
		tap(ambient, 1);
		assertEquals("Slow Tides", App.getInstance().getPlayerEngineInterface().getPlaylist()
				.getSelectedTrack().getName());
		main.onBackPressed();

		ListView list = (ListView) genres.getView().findViewById(R.id.list);
		int jazz = 0;
		// The scan has no upper bound, so the test relies on the list holding a "Jazz" entry.
		while (!"Jazz".equals(list.getItemAtPosition(jazz))) {
			jazz++;
		}
		tap(list, jazz);
		assertEquals(Arrays.asList("Late Train Blues", "Smoke Rings", "Brass on Bleecker",
				"Cold Coffee Swing", "Café de Nuit"), titles(genreRows(main)));
		// Exactly one entry: the earlier back press already removed the first genre list.
		assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

		main.onBackPressed();
		// Idling lets the pop from the back stack finish before the counts are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragmentGenres));
	}

	/**
	 * A search started while a genre list is open must not lose that list. After the results
	 * activity is left with back, one back press in main closes only the genre list and leaves
	 * main running.
	 */
	@Test
	public void backFromSearchResultsThenBackClosesOnlyTheOpenGenreList() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		fragment(main, Genres.class).getView().findViewById(R.id.item1).performClick();
		genreRows(main);
		searchView(main).setQuery("ocean", true);
		// The submit only records a started intent, so the results activity is built from that
		// intent.
		ActivityController<SearchResultActivity> results = Robolectric.buildActivity(
				SearchResultActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		results.get().onBackPressed();
		// Taking the results activity through pause, stop and destroy ends its life before main
		// handles the next back press.
		results.pause().stop().destroy();

		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragmentGenres));
	}

	/**
	 * A touch at (10, 10) lands on the header but on none of its buttons, so it must open no genre
	 * fragment.
	 */
	@Test
	public void aTapOnTheGenresHeaderOutsideItsButtonsOpensNothing() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) fragment(main, Genres.class).getView().findViewById(R.id.list);
		// A tap that no button of the header takes goes to the list itself.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		// Advancing the looper a second lets any delayed click callback run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.fragmentGenres));
	}

	/**
	 * Submitting "ocean" starts SearchResultActivity with the query in the json_result extra, and
	 * an empty submit starts nothing. A second search typed inside the results screen swaps the
	 * fragment in place. Both queries end up in the suggestion provider.
	 */
	@Test
	public void searchOpensResultsSavesQueryAndSearchesAgainInPlace() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		searchView(main).setQuery("ocean", true);
		// peek leaves the intent queued, so Host.followActivity can still start it.
		Intent started = shadowOf(app).peekNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("ocean", started.getStringExtra("json_result"));
		SearchResultActivity results = (SearchResultActivity) Host.followActivity(app);
		assertEquals(Arrays.asList("Ocean Drive at Dawn", "Blue Ocean Lullaby"),
				titles(rows(results.getSupportFragmentManager()
						.findFragmentById(R.id.fragment_container), R.id.grid, 2)));

		main.onQueryTextSubmit("");
		// An empty query starts no activity; getNextStartedActivity also drains the queue for the
		// later check.
		assertNull(shadowOf(app).getNextStartedActivity());

		Fragment first = results.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		// A search from within the results screen starts no new activity; it puts a new fragment
		// in the same container.
		searchView(results).setQuery("coffee", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		Fragment second = results.getSupportFragmentManager()
				.findFragmentById(R.id.fragment_container);
		assertNotSame(first, second);
		assertEquals(Arrays.asList("Cold Coffee Swing"), titles(rows(second, R.id.grid, 1)));

		// The queries are saved off the main thread, so the provider is polled instead of read
		// once.
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return savedQueries().containsAll(Arrays.asList("ocean", "coffee"));
			}
		}));
	}

	@Test
	public void tracksJsonDownloadableOnlyForPlayableFormatsWithStreamAndDurationInSeconds() {
		// mp3, MP4, 3gp and m4a with a stream_url count as downloadable, and the upper-case MP4
		// shows case does not matter. wav does not count. A missing stream_url or a JSON null one
		// makes a track not downloadable.
		List<Track> tracks = JsonToObjects.getTracks("[{\"original_format\":\"mp3\","
				+ "\"stream_url\":\"s\",\"duration\":215999},"
				+ "{\"original_format\":\"MP4\",\"stream_url\":\"s\"},"
				+ "{\"original_format\":\"3gp\",\"stream_url\":\"s\"},"
				+ "{\"original_format\":\"m4a\",\"stream_url\":\"s\"},"
				+ "{\"original_format\":\"wav\",\"stream_url\":\"s\"},"
				+ "{\"original_format\":\"mp3\"},"
				+ "{\"original_format\":\"mp3\",\"stream_url\":null,\"artwork_url\":null,"
				+ "\"download_url\":null}]", false);
		List<Boolean> downloadable = new ArrayList<Boolean>();
		for (Track track : tracks) {
			downloadable.add(track.isDownloadable());
		}
		assertEquals(Arrays.asList(true, true, true, true, false, false, false), downloadable);
		// The duration arrives in milliseconds and is truncated to whole seconds: 215999 gives
		// 215.
		assertEquals(215, tracks.get(0).getDuration());
		// JSON nulls for artwork_url and download_url come back as empty strings, not null.
		assertEquals(Arrays.asList("", ""),
				Arrays.asList(tracks.get(6).getArtworkUrl(), tracks.get(6).getDownloadUrl()));

		// An object in place of an array, or null text, yields null rather than an empty list.
		assertNull(JsonToObjects.getTracks("{\"error\":1}", false));
		assertNull(JsonToObjects.getTracks(null, false));
	}

	@Test
	public void clientIdFromRemoteListWhenSetElseFromFixedList() {
		Settings.SC_IDS_REMOTE_ID = new String[] { "remote-id" };
		assertEquals("remote-id", SoundcloudAPI.getClientId());
		// With the remote list null, the id comes from Settings.CLIENT_IDs; only membership is
		// checked, since the chosen entry may vary.
		Settings.SC_IDS_REMOTE_ID = null;
		assertTrue(Arrays.asList(Settings.CLIENT_IDs).contains(SoundcloudAPI.getClientId()));
	}

	/**
	 * Without a remote user, the list shows the fixed user's six favourites. Feeding the load
	 * callbacks a failed (null) result moves the item count back by one page, and never below
	 * zero.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void topSongsWithoutRemoteUserUseFixedIdAndFailedPageStepsOffsetBack()
			throws Exception {
		Settings.USER_ID_REMOTE = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TopSongs top = fragment(main, TopSongs.class);
		assertEquals(Arrays.asList("310022", "310010", "310013", "310019", "310001", "310027"),
				ids(rows(top, R.id.grid, 6)));

		// loaderCallbacks is private in VKFragment; reflection lets the test deliver a failed load
		// directly.
		Field field = VKFragment.class.getDeclaredField("loaderCallbacks");
		field.setAccessible(true);
		LoaderManager.LoaderCallbacks<List<Track>> callbacks =
				(LoaderManager.LoaderCallbacks<List<Track>>) field.get(top);
		// Starting at ITEMS_COUNT, one failed load steps the count back to 0. A second failure
		// leaves it at 0.
		top.setCountItems(Settings.ITEMS_COUNT);
		callbacks.onLoadFinished(null, null);
		assertEquals(0, top.getCountItems());
		callbacks.onLoadFinished(null, null);
		assertEquals(0, top.getCountItems());
	}

	/**
	 * Uses isInstance, so a subclass of the type also matches; the first match wins.
	 */
	private static <F extends Fragment> F fragment(FragmentActivity activity, Class<F> type) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** The fragment's list once it holds count rows. */
	private ListView rows(Fragment fragment, int listId, final int count) {
		// The view is looked up once, so the fragment's view must already exist when this is
		// called.
		final ListView list = (ListView) fragment.getView().findViewById(listId);
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return list.getCount() >= count;
			}
		}));
		// idleUntil only waits for at least count rows, and this equality then fails the test if
		// more arrived.
		assertEquals(count, list.getCount());
		return list;
	}

	/**
	 * Idles first so the genre transaction has committed. It then requires a GenreCurrent in the
	 * fragmentGenres container and waits for any rows at all.
	 */
	private ListView genreRows(MainActivity main) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment genre = main.getSupportFragmentManager().findFragmentById(R.id.fragmentGenres);
		assertTrue(genre instanceof GenreCurrent);
		final ListView list = (ListView) genre.getView().findViewById(R.id.grid);
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return list.getCount() > 0;
			}
		}));
		return list;
	}

	/** Scrolls the row into view and taps it; returns the position tapped. */
	private static int tap(ListView list, int position) {
		// Idling after setSelection lets layout create the row's view. The child index is the
		// position minus the first visible one; for example, position 22 with row 18 first on
		// screen is child 4.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
				position, list.getItemIdAtPosition(position));
		return position;
	}

	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			ids.add(((Track) list.getItemAtPosition(i)).getId());
		}
		return ids;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((Track) list.getItemAtPosition(i)).getName());
		}
		return titles;
	}

	/**
	 * Idling lets the options menu be built before the search item is looked up.
	 */
	private static SearchView searchView(FragmentActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		Toolbar bar = (Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		return (SearchView) MenuItemCompat.getActionView(
				bar.getMenu().findItem(R.id.action_search));
	}

	private List<String> savedQueries() {
		// Reads the query column of every saved suggestion and closes the cursor before returning.
		Cursor c = app.getContentResolver().query(Uri.parse(
				"content://com.obnonia.freemp3downloads.SuggestionProvider/suggestions"),
				new String[] { "query" }, null, null, null);
		List<String> queries = new ArrayList<String>();
		while (c.moveToNext()) {
			queries.add(c.getString(0));
		}
		c.close();
		return queries;
	}
}
