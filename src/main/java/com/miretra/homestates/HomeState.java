/*
 * Base of the home screen states. Each state holds the host and the state it replaced, and
 * subclasses define view loading, toolbar and search setup, back handling, root status and
 * taxonomy ID. display either loads the view or asks the previous state to restore the screen,
 * based on a static flag shared by all states. Either way it then posts a HomeStateChangedEvent.
 * The other hooks are empty or minimal defaults.
 */
package com.miretra.homestates;

import android.util.Log;
import android.view.Menu;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.miretra.activities.AbstractHomeActivity;
import com.miretra.base.R;
import com.miretra.events.HomeStateChangedEvent;
import com.miretra.models.VerticalAttribute;

import org.greenrobot.eventbus.EventBus;

public abstract class HomeState {
	/**
	 * Shared by every state. setForceLoadView sets it, and only displaying a FullListing clears
	 * it, so every state displayed in between loads its view.
	 */
	private static boolean forceLoadView;

	protected AbstractHomeActivity main;

	HomeState(AbstractHomeActivity main, HomeState previousState) {
		this.main = main;
		this.previousState = previousState;
		if (this.previousState != null) {
			Log.i("Home State", "Nuevo estado: " + this.getClass().getSimpleName() + "; estado anterior: " + previousState.getClass().getSimpleName());
		} else {
			Log.i("Home State", "Nuevo estado: " + this.getClass().getSimpleName() + "; estado anterior: NULO");
		}

	}

	/**
	 * May be null for the first state, as the constructor's log shows.
	 */
	private HomeState previousState;

	protected abstract void loadView(final AbstractHomeActivity main);

	protected abstract void deploySearchConfiguration(AbstractHomeActivity main);

	protected abstract void deployToolbarConfiguration(AbstractHomeActivity main);

	public abstract boolean goBack(final AbstractHomeActivity main);

	public abstract boolean isRootState();

	public abstract String getTaxonomyID();

	public void trackState(AbstractHomeActivity main) { /* Override if you want to */}

	/**
	 * When fromBackStack is false and no forced load is pending, the view is not rebuilt, and the
	 * previous state's goBack restores the screen. For example, after setForceLoadView(),
	 * display(false) on a FullListing calls loadView and clears the flag.
	 */
	public void display(boolean fromBackStack) {
		if (fromBackStack || forceLoadView) {
			loadView(main);
		} else {
			previousState.goBack(main);
		}
		if (this instanceof FullListing) {
			forceLoadView = false;
		}
		EventBus.getDefault().post(new HomeStateChangedEvent(this, previousState));
	}

	public HomeState getPreviousState() {
		return previousState;
	}

	public void onPostResume(AbstractHomeActivity main) { /* optional method to override */}

	public void onResume(AbstractHomeActivity main) { /* optional method to override */}

	public void onCreateOptionsMenu(AbstractHomeActivity main) {
		if ((main).getSupportActionBar() != null) {
			(main).getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
	}

	public void onPrepareOptionsMenu(AbstractHomeActivity main, Menu menu) { /* optional method to override */}

	public void setVerticalValuesData(VerticalAttribute.Holder header) { /* optional method to override*/}

	/**
	 * Shared reset for subclasses returning to the full listing. It clears facets, query, filters,
	 * title and search text and focus. It then puts translated views back in place and shows the
	 * bottom layout. The null checks cover a host without an action bar or search view.
	 */
	protected void backToFullListing(AbstractHomeActivity main) {
		// Reset filters
		main.resetFacets();
		if (main.getSupportActionBar() != null) {
			main.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			main.getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		main.setTitle("");
		if (main.getSearchView() != null) {
			main.getSearchView().setQuery("", false);
			main.getSearchView().clearFocus();
		}

		main.setQuery("");
		main.clearFilters();

		// Se dejan las vistas en su posición inicial
		main.resetViewsTranslation();

		View bottomLayout = ((Fragment) main).getActivity().findViewById(R.id.bottom_layout);
		if (bottomLayout != null) {
			bottomLayout.setVisibility(View.VISIBLE);
		}
	}

	public static void setForceLoadView() {
		forceLoadView = true;
	}

	/**
	 * Template method. This method should be overriden by classes that want to add a QueryTextListener to the SearchView.
	 *
	 * @param newQuery the new query text
	 * @param main     HomeFragment instance
	 */
	public void onQueryChange(String newQuery, AbstractHomeActivity main) {

	}
}
