/*
 * Shows a list of Like objects, first from the JSON copy stored under "LikesCache" and then from a
 * GET request whose "likes" array replaces both the list and the stored copy. mLikesVersion orders
 * these sources: a list from the network or from requestMyLikes raises it, and a cache read that
 * began earlier drops its result when the number has changed. The Volley listeners hold the
 * fragment weakly and stop the refresh spinner on success or error. setAdapter then switches
 * between the list and the empty message on the UI thread. EventBus events either supply a list
 * directly or start a new cache read, and LikesReadyEvent reports the count after each load.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.MainActivity;
import com.miretra.adapters.MyLikesListAdapter;
import com.miretra.events.LikesReadyEvent;
import com.miretra.events.MyLikesUpdateEvent;
import com.miretra.events.NewMyLikesEvent;
import com.miretra.models.Like;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.PreferencesManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MyLikesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	private View mRootView;
	private MyLikesListAdapter adapter;
	private List<Like> mLikes;
	/**
	 * Raised whenever a newer list is applied; checkLikesCache compares it with the value it
	 * captured. volatile makes a write from one thread visible to the others.
	 */
	private volatile int mLikesVersion;
	private SwipeRefreshLayout swipeContainer;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_mylikes, container, false);
		swipeContainer = mRootView.findViewById(R.id.swipeContainer);
		swipeContainer.setOnRefreshListener(this);
		swipeContainer.setColorSchemeResources(R.color.theme_dark);

		// The cache is read on a background thread while the request starts; it only sets mLikes
		// if no newer list was set meanwhile.
		checkLikesCache();
		onRefresh();

		// Padding is removed only when the host is not a MainActivity.
		if (!(getActivity() instanceof MainActivity))
			mRootView.setPadding(0, 0, 0, 0);

		return mRootView;
	}

	/**
	 * Busca en el cache el listado de likes y si existe lo muestra en una tarea separada
	 */
	private void checkLikesCache() {
		// Captured before the background read. If the read starts at version 2 and a response
		// raises it to 3 first, the cached list is discarded at the check below.
		final int version = mLikesVersion;
		AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				// A null default means there is no cache, and then nothing is shown or changed.
				String raw = PreferencesManager.INSTANCE.read().getString("LikesCache", null);
				if (raw != null) {
					try {
						Type listType = new TypeToken<List<Like>>(){}.getType();
						// Malformed cached JSON ends in the catch below and leaves mLikes as it
						// was.
						final List<Like> cached = new Gson().fromJson(new JsonParser().parse(raw), listType);
						final Activity activity = getActivity();
						if (activity == null)
							return;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The check runs on the UI thread, right before mLikes is
								// replaced.
								if (version != mLikesVersion)
									return;
								mLikes = cached;
								EventBus.getDefault().post(new LikesReadyEvent(mLikes.size()));
								setAdapter();
							}
						});
					}
					catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	private void requestMyLikes(Boolean forced) {
		// Offline, a non-forced call stops the spinner that onRefresh started, while a forced call
		// returns without redrawing.
		if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
			if (!forced)
				swipeContainer.setRefreshing(false);
			return;
		}

		// A forced call shows the current list and a logged-out user gets an empty list; neither sends a request.
		if (forced || !BaseApplication.getApplication().getLoginManager().isUserLogged()) {
			if (!forced) {
				mLikes = new ArrayList<>();
				swipeContainer.setRefreshing(false);
			}
			// Raising the version makes any cache read still in progress drop its result, so the
			// list applied here stays.
			mLikesVersion++;
			setAdapter();
		}
		else {
			Response.Listener<JSONObject> responseListener = new MyLikesResponseListener(this);
			Response.ErrorListener errorListener = new MyLikesErrorListener(this);
			// The response or error arrives later through the listeners, which also stop the
			// spinner.
			RequestBuilder request = new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getMyLikesUrl(), responseListener, errorListener);
			request.enqueue();
		}
	}

	@SuppressWarnings("unused")
	@Subscribe
	public void onEvent(MyLikesUpdateEvent ev) {
		// The event's list is stored before the forced call, which then displays it.
		mLikes = ev.mLikes;
		requestMyLikes(true);
	}

	private void setAdapter() {
		// A new adapter is built only for a non-empty list; for an empty one the old adapter stays
		// in the field while the view gets none.
		if (mLikes != null && !mLikes.isEmpty()) {
			adapter = new MyLikesListAdapter(getActivity(), mLikes);
		}

		if (getActivity() == null) {
			return;
		}

		// Posting to the UI thread lets setAdapter be called from any thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLikes == null || mLikes.isEmpty()) {
					((RecyclerView) mRootView.findViewById(R.id.listview)).setAdapter(null);
					mRootView.findViewById(R.id.empty_message_text).setVisibility(View.VISIBLE);
				} else {
					((RecyclerView) mRootView.findViewById(R.id.listview)).setLayoutManager(new LinearLayoutManager(getActivity()));
					((RecyclerView) mRootView.findViewById(R.id.listview)).setAdapter(adapter);
					mRootView.findViewById(R.id.empty_message_text).setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	public void onRefresh() {
		// Closes any open action mode before the list is replaced.
		finishActionMode();
		swipeContainer.setRefreshing(true);
		this.requestMyLikes(false);
	}

	public void finishActionMode(){
		if (adapter != null)
			adapter.finishActionMode();
	}

	@SuppressWarnings("unused")
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLikesUpdateEvent(NewMyLikesEvent event) {
		// Rereads the stored copy, with the same version check against newer lists.
		checkLikesCache();
	}

	private static class MyLikesErrorListener implements Response.ErrorListener {
		/**
		 * The weak reference lets the fragment be collected while a request is still running; the
		 * listener then does nothing.
		 */
		private final WeakReference<Fragment> fragmentWeakReference;

		MyLikesErrorListener(Fragment fragment) {
			fragmentWeakReference = new WeakReference<>(fragment);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			MyLikesFragment fragment = (MyLikesFragment) fragmentWeakReference.get();
			if (fragment == null)
				return;

			fragment.swipeContainer.setRefreshing(false);
		}
	}

	private static class MyLikesResponseListener implements Response.Listener<JSONObject> {
		private final WeakReference<Fragment> fragmentWeakReference;

		MyLikesResponseListener(Fragment fragment) {
			fragmentWeakReference = new WeakReference<>(fragment);
		}

		@Override
		public void onResponse(JSONObject response) {
			MyLikesFragment fragment = (MyLikesFragment) fragmentWeakReference.get();
			if (fragment == null)
				return;

			Type listType = new TypeToken<List<Like>>(){}.getType();

			try {
				// A missing "likes" key throws JSONException, which leaves the cache, the version
				// and mLikes unchanged.
				String rawLikes = response.getJSONArray("likes").toString();
				PreferencesManager.INSTANCE.edit().putString("LikesCache", rawLikes).apply();
				// The version is raised before the list is assigned, so an earlier cache read
				// cannot overwrite this response.
				fragment.mLikesVersion++;
				fragment.mLikes = new Gson().fromJson(rawLikes, listType);
				EventBus.getDefault().post(new LikesReadyEvent(fragment.mLikes.size()));
			} catch (JSONException ex) {
				ex.printStackTrace();
			} finally {
				fragment.swipeContainer.setRefreshing(false);
			}

			// Runs after the finally block even when parsing failed, so the previous list is shown
			// again.
			fragment.setAdapter();
		}
	}
}
