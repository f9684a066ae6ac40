/*
 * Serves past search queries as suggestions. The constructor registers the authority with
 * query-only recording mode.
 */
package com.obnonia.freemp3downloads.database;

import android.content.SearchRecentSuggestionsProvider;

public class SuggestionProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "com.obnonia.freemp3downloads.SuggestionProvider";

	public final static int MODE = DATABASE_MODE_QUERIES;

	public SuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
