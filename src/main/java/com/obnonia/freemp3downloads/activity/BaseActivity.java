/*
 * Shared base for the app's action-bar screens. It sets up the themed action bar, inflates a
 * per-screen options menu with a search box, and runs a navigation panel that routes to
 * MainActivity tabs, settings, search, rating and sharing. A search submission either replaces the
 * result fragment inside SearchResultActivity or starts that activity with the query. Subclasses
 * set isSkipActionBar before onCreate to opt out of the action bar and menus, and they supply
 * mViewPager so tab switching works inside MainActivity. Analytics tracking follows onStart and
 * onStop.
 */
package com.obnonia.freemp3downloads.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.evlelix.co.R;
import com.obnonia.freemp3downloads.fragments.SearchResult;
import com.obnonia.freemp3downloads.media.player.PlayerEngine;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.settings.Settings;
import com.obnonia.freemp3downloads.settings.SettingsActivity;

public abstract class BaseActivity extends ActionBarActivity implements
		SearchView.OnQueryTextListener, View.OnClickListener {

	/**
	 * isSkipActionBar must be set before super.onCreate; when it is true, actionBar and settings
	 * stay null and the menu callbacks do nothing.
	 */
	protected boolean isSkipActionBar, isLandscapeMode, menuSwitch;
	protected Settings settings;
	private MenuItem searchItem;
	private SearchView searchView;
	protected ActionBar actionBar;
	protected ViewPager mViewPager;
	/**
	 * The navigation panel, inflated on first use and then kept and toggled.
	 */
	protected View menu;

	protected PlayerEngine getPlayerEngine() {
		return App.getInstance().getPlayerEngineInterface();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("|||", "main onCreate");
		if (!isSkipActionBar) {
			actionBar = getSupportActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);

			settings = Settings.instance;
			settings.initTheme(this, actionBar);
		}
	}

	public void replaceFragment(int content, Fragment fragment) {
		// commit() schedules the swap to run later on the main thread rather than at once.
		getSupportFragmentManager().beginTransaction()
				.replace(content, fragment).commit();
	}

	public void restart() {
		// Uses the runtime class, so a subclass restarts as itself; the new intent carries none of
		// the current intent's extras.
		final Intent intent = new Intent(this, getClass());
		finish();
		startActivity(intent);
	}

	public void log(String text) {
		Log.d(getClass().getSimpleName(), text);
	}

	// Hooks for subclasses to override
	protected void menuLaunchAlbum() {
	}

	/**
	 * Called for the artist action item; it does nothing unless a subclass overrides it.
	 */
	protected void menuLaunchArtist() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		log("onCreateOptionsMenu");

		if (!isSkipActionBar) {
			// This is an exact class comparison, so a subclass of these activities gets the main
			// menu.
			if (getClass() == SettingsActivity.class) {
				getMenuInflater().inflate(R.menu.settings, menu);
			} else if (getClass() == PlayerActivity.class) {
				getMenuInflater().inflate(R.menu.player, menu);
			} else {
				getMenuInflater().inflate(R.menu.main, menu);
			}

			searchItem = menu.findItem(R.id.action_search);
			// Menus without a search item leave searchItem and searchView as they were.
			if (searchItem != null) {
				searchView = (SearchView) MenuItemCompat
						.getActionView(searchItem);
				searchView.setOnQueryTextListener(this);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		log("onOptionsItemSelected");
		// Recognized items leave result false; only unknown items return what the superclass
		// reports.
		boolean result = false;

		if (!isSkipActionBar) {
			switch (item.getItemId()) {
			case R.id.action_settingsMain:
				startActivity(new Intent(this, SettingsActivity.class));
				break;

			case R.id.action_menuMain:
				showMenu();
				break;

			case R.id.action_equalizer:
				startActivity(new Intent(this, CustomEqualizerActivity.class));
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				break;

			case R.id.action_artist:
				menuLaunchArtist();
				break;

			case android.R.id.home:
				// CLEAR_TOP closes the activities above an existing MainActivity instead of
				// stacking a new one on top.
				startActivity(new Intent(this, MainActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;

			default:
				log("onOptionsItemSelected id " + item.getItemId());
				result = super.onOptionsItemSelected(item);
				break;
			}
		}

		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Replace menu key to custom menu
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The key is consumed by returning true, so the system menu does not also open.
			showMenu();
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Returning true claims each text change, so no suggestion handling runs.
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// Empty or null queries are ignored but still reported as handled.
		if (!TextUtils.isEmpty(text)) {
			if (getClass() == SearchResultActivity.class) {
				FragmentManager fm = getSupportFragmentManager();
				fm.findFragmentById(R.id.fragment_container);
				// On the results screen, the new query replaces the current result fragment in
				// place with a fade instead of starting another activity.
				Fragment fragment = SearchResult.newInstance(text);
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();

				transaction.setCustomAnimations(android.R.anim.fade_in,
						android.R.anim.fade_out);

				transaction
						.replace(R.id.fragment_container, fragment)
						.commit();
				MenuItemCompat.collapseActionView(searchItem);
			} else {
				Intent i = new Intent(this, SearchResultActivity.class);
				i.putExtra(SearchResultActivity.EXTRA_QUERY, text);
				MenuItemCompat.collapseActionView(searchItem);
				// Clears the box so it is empty when the user comes back to this screen.
				searchView.setQuery("", false);
				startActivity(i);
			}
		}
		return true;
	}

	private void showMenu() {
		// The first call inflates the panel and adds it over the content root at 290dp wide (870
		// px at density 3.0). Later calls only flip it between visible and gone.
		if (menu == null) {
			ViewGroup root = (ViewGroup) getWindow().getDecorView()
					.findViewById(android.R.id.content);
			menu = getLayoutInflater().inflate(R.layout.menu_main, null);
			int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,290, getResources().getDisplayMetrics());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					px, ViewGroup.LayoutParams.MATCH_PARENT);
			menu.findViewById(R.id.menuSongsSec).setOnClickListener(this);
			menu.findViewById(R.id.menuArtistSec).setOnClickListener(this);
			menu.findViewById(R.id.menuSettingsSec).setOnClickListener(this);
			menu.findViewById(R.id.menuSearchSec).setOnClickListener(this);
			menu.findViewById(R.id.menuDownloadedSec).setOnClickListener(this);
			menu.findViewById(R.id.menuFacebookSec).setOnClickListener(this);
			menu.findViewById(R.id.menuFavoriteSec).setOnClickListener(this);
			menu.findViewById(R.id.menuRateSec).setOnClickListener(this);
			menu.findViewById(R.id.menuShareAppSec).setOnClickListener(this);
			root.addView(menu, params);
		} else {
			if (menu.getVisibility() == View.VISIBLE) {
				menu.setVisibility(View.GONE);
			} else {
				menu.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Tab indices follow the panel order: songs 0, artist 1, downloaded 2, favorite 3.
		switch (v.getId()) {
		case R.id.menuSongsSec:
			switchTabTo(0);
			break;
		case R.id.menuArtistSec:
			switchTabTo(1);
			break;
		case R.id.menuDownloadedSec:
			switchTabTo(2);
			break;
		case R.id.menuFavoriteSec:
			switchTabTo(3);
			break;
		case R.id.menuSearchSec:
			// A screen without an action bar has no search item to open.
			if (searchItem != null && !MenuItemCompat.isActionViewExpanded(searchItem))
				MenuItemCompat.expandActionView(searchItem);
			break;
		case R.id.menuSettingsSec:
			// The guard stops a screen from starting another copy of itself.
			if (getClass() != SettingsActivity.class)
				startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.menuFacebookSec:
			if (getClass() != FBLikeActivity.class) {
				Intent intent = new Intent(this, FBLikeActivity.class);
				intent.putExtra("like", true);
				startActivity(intent);
			}
			break;
		case R.id.menuRateSec:
			// Opens the store listing for this app's own package name through the market scheme.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id="
							+ getApplicationContext().getPackageName())));
			break;
		case R.id.menuShareAppSec:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"https://play.google.com/store/apps/details?id=com.obnonia.freemp3downloads");
			startActivity(Intent.createChooser(sendIntent,
					getString(R.string.menu_main_share_title)));
			break;
		}
		// Each click on a panel entry hides the panel afterwards.
		menu.setVisibility(View.GONE);
	}

	protected void switchTabTo(int tabPosition) {
		// Outside MainActivity, the tab is sent as the SWITCH_TO_TAB extra and MainActivity is
		// brought back with CLEAR_TOP. Inside it, the pager moves only when another tab is
		// selected; for example, switchTabTo(2) while tab 2 is selected does nothing.
		if (getClass() != MainActivity.class) {
			startActivity(new Intent(this, MainActivity.class)
			.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
					MainActivity.SWITCH_TO_TAB, tabPosition));
		} else if (null != actionBar) {
			ActionBar.Tab tab = actionBar.getSelectedTab();
			if (tab != null) {
				if (tab.getPosition() != tabPosition && null != mViewPager) {
					mViewPager.setCurrentItem(tabPosition);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with activityStop in onStop so analytics records each visible period of the
		// screen.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
