/*
 * Declares what a home screen host exposes to its collaborators: the current query with title and
 * subtitle, an arguments bundle, the items fragment, toolbar, search view, menu and facets views,
 * and two ways to start a search. It only fixes the contract; the ordering and state come from
 * whichever class implements it.
 */
package com.miretra.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.miretra.fragments.AlgoliaItemsFragment;
import com.miretra.homestates.HomeState;
import com.miretra.models.WrappedQuery;

import java.util.Map;

public interface AbstractHomeActivity {
	void setQuery(String query);
	void setTitle(CharSequence title);
	void setSubtitle(CharSequence subtitle);

	Bundle getArguments();

	void setArguments(Bundle bundle);

	AlgoliaItemsFragment getItemsFragment();
	void setItemsFragment(AlgoliaItemsFragment itemsFragment);
	ActionBar getSupportActionBar();
	String getQuery();
	HomeState getHomeState();
	View getFacetsLayout();

	SearchView getSearchView();
	Menu getMenu();
	/**
	 * One overload starts a search from a map of string filters and the other from a prepared
	 * WrappedQuery; each takes a boolean flag whose meaning is left to the implementer.
	 */
	void startSearch(Map<String, String> filters, boolean m);

	void startSearch(WrappedQuery wrappedQuery, boolean c);

	Context getContext();

	Toolbar getToolbar();

	void resetFacets();
	void resetViewsTranslation();
	void checkHeaders();

	void onMicClicked();
	void clearFilters();
}
