package com.obnonia.freemp3downloads.activity;

import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.database.SuggestionProvider;
import com.obnonia.freemp3downloads.fragments.SearchResult;

/**
 * Shows the tracks found for the query that BaseActivity sends under "json_result". Every query
 * is kept in the recent suggestions; a new search from this screen replaces the results in place
 * (see BaseActivity.onQueryTextSubmit).
 */
public class SearchResultActivity extends BaseActivity {

	/**
	 * Must match the key BaseActivity.onQueryTextSubmit writes the query under.
	 */
	public static final String EXTRA_QUERY = "json_result";

	private String query;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		query = getIntent().getStringExtra(EXTRA_QUERY);
		log("query " + query);

		// On a recreation the fragment manager restores the shown results (which may come from a
		// later search on this screen), so the fragment is added and the query saved only once.
		if (savedInstanceState == null) {
			saveQuery(query);
			replaceFragment(R.id.fragment_container,
					SearchResult.newInstance(query));
		}
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// A search made on this screen is a query too, so it goes into the suggestions before
		// BaseActivity replaces the results.
		saveQuery(text);
		return super.onQueryTextSubmit(text);
	}

	private void saveQuery(String text) {
		// Empty queries are not kept.
		if (!TextUtils.isEmpty(text)) {
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
					this, SuggestionProvider.AUTHORITY, SuggestionProvider.MODE);
			suggestions.saveRecentQuery(text, null);
		}
	}
}
