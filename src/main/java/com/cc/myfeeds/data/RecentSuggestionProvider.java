package com.cc.myfeeds.data;

import android.content.SearchRecentSuggestionsProvider;

import com.cc.myfeeds.R;

// Manages the recent searches made by the user
public class RecentSuggestionProvider extends SearchRecentSuggestionsProvider {
	
	/**
	 * DATABASE_MODE_QUERIES records the query text only, with no second line.
	 */
	public final static int MODE = DATABASE_MODE_QUERIES;
	
	public RecentSuggestionProvider() {
		super();
	}
	
	@Override
	public boolean onCreate() {
		// Initialize the provider once the context is available
		String authority = getContext().getResources().getString(R.string.recent_suggestions_provider_authority);
		// Must run before super.onCreate, which fails if the authority and mode are not set.
		setupSuggestions(authority, MODE);
		return super.onCreate();
	}
}
