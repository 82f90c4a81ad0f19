package com.miretra.helpers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.base.R;
import com.miretra.interfaces.OnSearchesListBuiltListener;
import com.miretra.models.SavedSearch;
import com.miretra.models.Taxonomy;
import com.miretra.models.WrappedQuery;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.DateUtils;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.utils.TaxonomiesManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whenever it detects that the searches list should be updated (according to the auto updating
 * timer mechanism) or the method to manually build the list is called, it calls Api calls according
 * to whether the user is logged in or not. If it's the former then it calls an Api call for obtaining
 * user searches list. If it's the later, then it just calls local search for the taxonomies list.
 */
public enum  BrowseDrawerListHelper {
	/**
	 * Enum singleton: the constructor runs once, on first access, and builds the list and starts
	 * the periodic check right away.
	 */
	INSTANCE;
	private final static String TAG = "BrowseDrawerListHelper";

	private final String PREF_LAST_UPDATE_TIMESTAMP = "lastUpdateTime";

	private List<WrappedQuery> searchesList;
	private OnSearchesListBuiltListener listener;
	private final ScheduledExecutorService searchesUpdateExecutor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> scheduledUpdate;

	/**
	 * No listener can be set yet here, so a list built synchronously in this call notifies nobody.
	 */
	BrowseDrawerListHelper() {
		searchesList = new ArrayList<>();
		buildList();
		startSearchesAutoUpdate();
	}

	public List<WrappedQuery> getSearchesList() {
		return searchesList;
	}

	public void setSearchListBuiltListener(OnSearchesListBuiltListener listener) {
		this.listener = listener;
	}

	/**
	 * Logged in and online, the list is filled later by SavedSearchesListener. Offline, the list is
	 * cleared and the header and taxonomies are added. Logged out, the list is cleared
	 * first.
	 */
	public void buildList() {
		boolean userIsLogged = BaseApplication.getApplication().getLoginManager().isUserLogged();
		if (userIsLogged) {
			if (InternetConnectionManager.INSTANCE.isThereConnection()) {
				new RequestBuilder(
						Request.Method.GET,
						ApiUrls.INSTANCE.getSavedSearchesUrl("PT"),
						new SavedSearchesListener(this),
						new SavedSearchesErrorListener(this)).enqueue();
			} else {
				searchesList.clear();
				addAllTaxonomiesToSearchList();
				callListListener();
			}
		} else {
			searchesList.clear();
			addAllTaxonomiesToSearchList();
			callListListener();
		}
	}

	/**
	 * Add all taxonomies to the results list as it is the displayed list when the user is not logged.
	 */
	private void addAllTaxonomiesToSearchList() {
		/** Header entry shown before the taxonomies */
		WrappedQuery dummy = new WrappedQuery();
		dummy.setAsDummy(BaseApplication.getContext().getString(R.string.MH5Q6O));
		searchesList.add(dummy);

		for (Taxonomy taxonomy : TaxonomiesManager.getInstance().getTaxonomies()) {
			searchesList.add(new WrappedQuery(taxonomy));
		}
	}

	/** If it has listener it should call its built list method callback */
	private void callListListener() {
		if (listener != null) {
			listener.onSearchesListBuilt();
		}
	}

	/** Update provided search's layout mode */
	public void updateViewMode(final int alertId, int viewMode) {
		// Only the first saved search with that alert id changes, and the listener is notified
		// even when none matches.
		for (WrappedQuery wrappedQuery : this.searchesList) {
			if (wrappedQuery.isSavedSearch() &&
					wrappedQuery.getAlertId().equals(alertId)) {
				wrappedQuery.setViewMode(viewMode);
				break;
			}
		}
		callListListener();
	}

	/** Update provided search's results count */
	public void updateResultCount(final WrappedQuery searchToUpdate) {
		for (WrappedQuery wrappedQuery : this.searchesList) {
			if (wrappedQuery.isSavedSearch() &&
					wrappedQuery.getAlertId().equals(searchToUpdate.getAlertId())) {
				// The matching entry's count is reset to zero. The argument only supplies the
				// alert id.
				wrappedQuery.setResultsCount(0);
				break;
			}
		}
		callListListener();
	}

	private void startSearchesAutoUpdate() {
		Log.d("autoupdate", "inicio chequeo peri\u00f3dico");
		// Cancel any earlier schedule so only one periodic check runs on the executor.
		if (scheduledUpdate != null) {
			scheduledUpdate.cancel(true);
		}

		final Runnable searchesUpdate = new Runnable() {
			public void run() {
				if (!MiretraLoginManager.getInstance().isUserLogged()) {
					return;
				}
				// With no stored timestamp the default is now, so the difference is 0 minutes and
				// no rebuild happens until a response stores one.
				long lastUpdate = PreferencesManager.INSTANCE.read().getLong(PREF_LAST_UPDATE_TIMESTAMP, new Date().getTime());
				long minutesDiff = DateUtils.getMinutesDifference(new Date(lastUpdate), new Date());
				// With a timestamp stored at time t, a check at t+9 minutes does nothing and one
				// at t+10 rebuilds.
				if (minutesDiff >= 10) {
					Log.d("autoupdate", "chequeo: actualizar");
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							buildList();
						}
					});
				}else{
					Log.d("autoupdate", "chequeo: nada");
				}
			}
		};

		// Runs at once, then 30 seconds after each run ends. It runs on the executor thread, and
		// buildList is posted to the main thread.
		scheduledUpdate = searchesUpdateExecutor.scheduleWithFixedDelay(
				searchesUpdate,
				0,
				30,
				TimeUnit.SECONDS
		);
	}

	/** Holds the helper through a WeakReference */
	private static class SavedSearchesErrorListener implements Response.ErrorListener {
		private final WeakReference<BrowseDrawerListHelper> helperWeakReference;
		SavedSearchesErrorListener(BrowseDrawerListHelper helperWeakReference) {
			this.helperWeakReference = new WeakReference<>(helperWeakReference);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			VolleyLog.e(TAG, error.networkResponse);
			BrowseDrawerListHelper helper = helperWeakReference.get();
			if (helper == null) {
				return;
			}
			helper.searchesList.clear();
			helper.addAllTaxonomiesToSearchList();
			helper.callListListener();
		}
	}

	/** Holds the helper through a WeakReference */
	private static class SavedSearchesListener implements Response.Listener<JSONObject> {
		private final WeakReference<BrowseDrawerListHelper> helperWeakReference;

		SavedSearchesListener(BrowseDrawerListHelper helperWeakReference) {
			this.helperWeakReference = new WeakReference<>(helperWeakReference);
		}

		@Override
		public void onResponse(JSONObject response) {
			Log.d(TAG, response.toString());

			BrowseDrawerListHelper helper = helperWeakReference.get();
			if (helper == null) {
				return;
			}
			JsonParser parser = new JsonParser();
			List<WrappedQuery> searches = new ArrayList<>();

			try {
				// A missing "results" array throws JSONException, which leaves searches empty.
				JsonElement savedSearchesElement = parser.parse(response.getJSONArray("results").toString());
				Type savedSearchesType = new TypeToken<List<SavedSearch>>(){}.getType();
				List<SavedSearch> searchesReceived = new Gson().fromJson(savedSearchesElement, savedSearchesType);

				if (!searchesReceived.isEmpty()) {
					for (int i=0; i<searchesReceived.size(); i++){
						searches.add(new WrappedQuery(searchesReceived.get(i)));
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();

			} finally {
				// The finally block runs even after a parse failure, so the list is always
				// replaced, either with the header plus saved searches or with the taxonomies.
				helper.searchesList.clear();

				if (!CollectionUtils.isEmpty(searches)) {
					/** Header entry shown before the saved searches */
					WrappedQuery dummy = new WrappedQuery();
					dummy.setAsDummy(BaseApplication.getContext().getString(R.string.MLY8T7));
					helper.searchesList.add(dummy);
					helper.searchesList.addAll(searches);
				}

				if (CollectionUtils.isEmpty(searches)) {
					helper.addAllTaxonomiesToSearchList();
				}

				helper.callListListener();
			}

			/** Update searches refresh timer tracker */
			long lastUpdateTime = new Date().getTime();
			PreferencesManager.INSTANCE
					.edit()
					.putLong(helper.PREF_LAST_UPDATE_TIMESTAMP, lastUpdateTime)
					.apply();
		}
	}
}
