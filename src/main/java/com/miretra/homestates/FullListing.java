/*
 * Root home state for the full item listing. loadView puts a search-indexing AlgoliaItemsFragment
 * in the main frame container, registers it on the host and attaches a Parallaxer built over the
 * toolbar, alert bars, bottom bar and search button. The toolbar and search-button setup is
 * reapplied on menu creation, menu preparation and goBack, and menu creation also rebuilds the
 * Parallaxer. sendSearchLogRequest posts a search-tracking record with current and previous
 * location and query data. It then resets the stored previous keyword and taxonomy ID, which
 * deployToolbarConfiguration also clears.
 */
package com.miretra.homestates;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.activities.AbstractHomeActivity;
import com.miretra.analytics.TrackersManager;
import com.miretra.constants.FiltersConstants;
import com.miretra.events.NumberOfResultsChangeEvent;
import com.miretra.fragments.AlgoliaItemsFragment;
import com.miretra.fragments.HomeFragment;
import com.miretra.helpers.Parallaxer;
import com.miretra.home.R;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.GeolocationManager;
import com.miretra.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class FullListing extends HomeState {

	/**
	 * On entry, if an items fragment is already attached under its class name, its result count is
	 * posted again on the EventBus; otherwise nothing is posted.
	 */
	public FullListing(AbstractHomeActivity main, HomeState previousState) {
		super(main, previousState);
		Log.d("HomeState", getClass().getSimpleName());
		Fragment itemsFragment = ((Fragment) main).getChildFragmentManager().findFragmentByTag(AlgoliaItemsFragment.class.getSimpleName());
		// The instanceof check also rejects a null lookup result.
		if (itemsFragment instanceof AlgoliaItemsFragment) { // just in case
			EventBus.getDefault().post(new NumberOfResultsChangeEvent(((AlgoliaItemsFragment) itemsFragment).getNumberOfResults()));
		}
	}

	@Override
	public void loadView(AbstractHomeActivity main) {
		// A new fragment replaces the container content on every load. It is stored on the host
		// before the transaction, so getItemsFragment returns it to getParallaxer and trackState.
		AlgoliaItemsFragment itemsFragment = new AlgoliaItemsFragment();
		main.setItemsFragment(itemsFragment);
		final Bundle args = new Bundle();
		args.putBoolean("enable_search_indexing", true);
		args.putBoolean("header_enabled", true);
		itemsFragment.setArguments(args);
		FragmentTransaction fragmentTransaction = ((HomeFragment) main).getChildFragmentManager().beginTransaction().replace(R.id.main_frame_container, itemsFragment,
				itemsFragment.getClass().getSimpleName());
		// If commit throws IllegalStateException, the exception is only printed and the steps
		// below still run.
		try {
			fragmentTransaction.commit();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// The Parallaxer is attached after the commit, and a menu rebuild is requested so the
		// toolbar can be set up for this state.
		itemsFragment.setParallaxer(getParallaxer(main));
		((Fragment) main).getActivity().invalidateOptionsMenu();

		final View btnVerticalsSwitch = ((Fragment) main).getView().findViewById(R.id.verticals_overview_bar);

		// findViewById gives null when the view tree has no verticals bar, so only an existing bar
		// is hidden.
		if (btnVerticalsSwitch != null) {
			btnVerticalsSwitch.setVisibility(View.GONE);
		}

	}

	/**
	 * Builds the scroll helper from three lists. The bottom layout and install button are looked
	 * up in the activity and added only when found. The toolbar container and three bars come from
	 * the fragment view, and the search button is the translatable view. The post button becomes
	 * the bottom emergent view.
	 */
	private Parallaxer getParallaxer(AbstractHomeActivity main) {
		View bottomLayout = ((Fragment) main).getActivity().findViewById(com.miretra.base.R.id.bottom_layout);
		View installApp = ((Fragment) main).getActivity().findViewById(com.miretra.base.R.id.install_button);

		List<View> scrollableViews = new ArrayList<>();
		if (bottomLayout != null) {
			scrollableViews.add(bottomLayout);
		}

		if (installApp != null) {
			scrollableViews.add(installApp);
		}

		List<View> shrinkableViews = new ArrayList<>();
		shrinkableViews.add(((Fragment) main).getView().findViewById(R.id.toolbar_container));
		shrinkableViews.add(((Fragment) main).getView().findViewById(R.id.location_permissions_alert_bar));
		shrinkableViews.add(((Fragment) main).getView().findViewById(R.id.verify_identity_alert_bar));
		shrinkableViews.add(((Fragment) main).getView().findViewById(R.id.categories_wallapop_bar));

		List<View> translatableViews = new ArrayList<>();
		translatableViews.add(((Fragment) main).getView().findViewById(R.id.search_fab));

		Parallaxer parallaxer = new Parallaxer(main.getItemsFragment().getActivity(), shrinkableViews, 4, scrollableViews, 2, translatableViews, 1);
		parallaxer.setBottomEmergentView(((Fragment) main).getView().findViewById(R.id.btn_post));
		return parallaxer;
	}

	/**
	 * listHome is tracked only after setItemsFragment has run, so a state tracked before loadView
	 * records nothing.
	 */
	@Override
	public void trackState(AbstractHomeActivity main) {
		Log.d("logSearch", "trackState Full Listing");
		if (main.getItemsFragment() != null) {
			TrackersManager.INSTANCE.trackEvent("listHome", null);
		}
	}

	@Override
	public void deployToolbarConfiguration(AbstractHomeActivity main) {
		// Removing the stored previous values means the next sendSearchLogRequest falls back to
		// its defaults: an empty previousKeyword and previousTaxonomyID "1".
		Log.d("logSearch", "deployToolbarConfiguration Full Listing");
		// Reset de los valores previous del keyword y taxonomyID
		PreferencesManager.INSTANCE.edit().
				remove("previousKeyword").remove("previousTaxonomyID").apply();
		// Shows the logo and filters action, and hides save-search, the three title views,
		// following and back. The drawer indicator and home-as-up are then enabled.
		main.getToolbar().findViewById(com.miretra.base.R.id.app_logo).setVisibility(View.VISIBLE);
		main.getToolbar().findViewById(com.miretra.base.R.id.action_filters).setVisibility(View.VISIBLE);
		main.getToolbar().findViewById(com.miretra.base.R.id.action_save_search).setVisibility(View.GONE);
		main.getToolbar().findViewById(com.miretra.base.R.id.toolbar_title).setVisibility(View.GONE);
		main.getToolbar().findViewById(com.miretra.base.R.id.toolbar_subtitle).setVisibility(View.GONE);
		main.getToolbar().findViewById(com.miretra.base.R.id.toolbar_center_title).setVisibility(View.GONE);
		main.getToolbar().findViewById(com.miretra.base.R.id.action_following).setVisibility(View.GONE);
		main.getToolbar().findViewById(com.miretra.base.R.id.action_back).setVisibility(View.GONE);

		((HomeFragment) main).getDrawerToggle().setDrawerIndicatorEnabled(true);
		main.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void deploySearchConfiguration(AbstractHomeActivity main) {
		// Shows the search button with the search drawable and clears any tint left on it by
		// passing a null color filter.
		final View fragmentContainer = ((Fragment) main).getView();
		fragmentContainer.findViewById(R.id.search_fab).setVisibility(View.VISIBLE);
		final ImageView searchFab = (ImageView) fragmentContainer.findViewById(R.id.search_fab);
		searchFab.setImageDrawable(ContextCompat.getDrawable(main.getContext(), com.miretra.base.R.drawable.google_search));
		searchFab.setColorFilter(null);
	}

	@Override
	public void onCreateOptionsMenu(AbstractHomeActivity main) {
		super.onCreateOptionsMenu(main);
		deployToolbarConfiguration(main);
		deploySearchConfiguration(main);
		main.getItemsFragment().setParallaxer(getParallaxer(main));
	}

	@Override
	public void onPrepareOptionsMenu(AbstractHomeActivity main, Menu menu) {
		deployToolbarConfiguration(main);
		deploySearchConfiguration(main);
	}

	/**
	 * Builds a string map for the search-tracking endpoint and queues a POST through
	 * RequestBuilder. With no last known location, latitude and longitude are sent as "0.0", the
	 * string form of 0.0f. Previous coordinates are read from preferences and also default to 0.0.
	 */
	public void sendSearchLogRequest(int resultsCount) {

		Map<String, String> params = new HashMap<>();

		params.put("type", "point");
		if (GeolocationManager.INSTANCE.getLastLocation() != null) {
			params.put("latitude", String.valueOf(GeolocationManager.INSTANCE.getLastLocation().getLatitude()));
			params.put("longitude", String.valueOf(GeolocationManager.INSTANCE.getLastLocation().getLongitude()));
		} else {
			params.put("latitude", String.valueOf(0.0f));
			params.put("longitude", String.valueOf(0.0f));
		}

		params.put("previousLatitude", String.valueOf(PreferencesManager.INSTANCE.read().getFloat("previousSearchLatitude", 0.0f)));
		params.put("previousLongitude", String.valueOf(PreferencesManager.INSTANCE.read().getFloat("previousSearchLongitude", 0.0f)));
		params.put("resultsCount", String.valueOf(resultsCount));

		// The full listing sends an empty keyword and taxonomy "1", which matches getTaxonomyID.
		params.put("keyword", "");
		params.put("taxonomyID", "1");

		// Without stored values, the country falls back to the default locale's country code and
		// the radius to the filter default. For example, a device in the en_US locale sends "US".
		params.put("countryID", PreferencesManager.INSTANCE.read().getString("selectedCountry", Locale.getDefault().getCountry()));
		params.put("radius", String.valueOf(PreferencesManager.INSTANCE.read().getInt("distanceMeters", FiltersConstants.getDefaultDistanceMeters())));

		params.put("previousType", "point");
		// The previous keyword and taxonomy are read before being overwritten below, so each
		// stored pair is sent once. A stored keyword "bike" is sent now, and the next call sends
		// "".
		params.put("previousKeyword", PreferencesManager.INSTANCE.read().getString("previousKeyword", ""));
		params.put("previousTaxonomyID", PreferencesManager.INSTANCE.read().getString("previousTaxonomyID", "1"));

		// Reseteamos los valores previous del keyword y taxonomyId
		PreferencesManager.INSTANCE.edit().putString("previousKeyword", "").putString("previousTaxonomyID", "1").apply();

		// Both listeners below only write to the log, so the outcome of the request does not
		// change any app state.
		new RequestBuilder(Request.Method.POST,
				ApiUrls.INSTANCE.getSearchTrackUrl(),
				params, new SearchTrackResponseListener(), new SearchTrackErrorListener()).enqueue();

	}

	private static class SearchTrackResponseListener implements Response.Listener<JSONObject> {
		@Override
		public void onResponse(JSONObject response) {
			Log.d("searchtrack", "Se completo exitosamente la request para el trackeo de la busqueda");
		}
	}

	private static class SearchTrackErrorListener implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			// The status code is logged only when the error carries a network response. Errors
			// without one, such as connection failures, get the generic message.
			if (error != null && error.networkResponse != null) {
				Log.e(AbstractHomeActivity.class.getName(), "ErrorN°: " + error.networkResponse.statusCode);
			} else {
				Log.e(AbstractHomeActivity.class.getName(), "Error en request de searchtrack");
			}
		}
	}

	@Override
	public boolean goBack(AbstractHomeActivity main) {
		deployToolbarConfiguration(main);
		deploySearchConfiguration(main);
		main.setQuery("");
		return false;
	}

	@Override
	public String getTaxonomyID() {
		// A fixed ID, the same "1" this class sends as taxonomyID when tracking searches.
		return "1";
	}

	@Override
	public boolean isRootState() {
		return true;
	}
}
