package fc.manager.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, saved by SearchActivity and read at /suggestions by
 * SearchSuggestionsAdapter.
 */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
	public static final String AUTHORITY = "fc.manager.providers.SuggestionProvider";
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SuggestionProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
