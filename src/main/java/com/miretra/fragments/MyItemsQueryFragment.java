/*
 * Shows a grid of ApiItem objects loaded from the items URL through the ItemListQueryFragment
 * machinery, starting from a JSON copy kept in preferences so items can appear before the network
 * load. initAdapter reads that copy with Gson into postList and gives the same list to a
 * MyAdsAdapter. cacheItems writes postList back under the same key, and a LoggingEvent resets it
 * to an empty array. EventBus update events reload the list through onRefresh, and a zero-reached
 * event clears it and shows the empty-state layout. An empty list inflates the ViewStub once and
 * wires its button; later empty states only make that inflated view visible again.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.like.Utils;
import com.miretra.R;
import com.miretra.activities.ItemMessagesActivity;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.adapters.MyAdsAdapter;
import com.miretra.adapters.MyAdsItemDecoration;
import com.miretra.adapters.PostGridAdapter;
import com.miretra.events.LoggingEvent;
import com.miretra.events.MyAdsUpdateEvent;
import com.miretra.events.MyAdsZeroReachedEvent;
import com.miretra.models.ApiItem;
import com.miretra.sync.ApiUrls;
import com.miretra.utils.PreferencesManager;
import com.miretra.views.BottomOffsetDecoration;

import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyItemsQueryFragment extends ItemListQueryFragment {

	/**
	 * Preferences key shared by initAdapter, cacheItems and onLoggingEvent; the stored value is a
	 * JSON array of ApiItem.
	 */
	private final static String PREF_CACHED_ITEMS = "cachedItems";

	public MyItemsQueryFragment() {
		// Set at construction, so both values are in place before onCreateView calls
		// loadMainPostList.
		queryURL = ApiUrls.INSTANCE.getItemsUrl();
		loadMoreInitialPosts = false;
	}

	@Subscribe
	public void onEvent(MyAdsUpdateEvent ev) {
		Log.d("MyItemsQueryFragment", "Se borro un item propio, se actualiza el listado.");
		// Any update reloads the whole list instead of changing the shown items in place.
		onRefresh();
	}

	@Subscribe
	public void onZeroReachedEvent(MyAdsZeroReachedEvent ev){
		// A ViewStub takes its layout resource at inflation, so it is chosen first.
		postList.clear();
		emptyView.setLayoutResource(R.layout.no_ads_of_mine_layout);
		checkItemListIsEmpty();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoggingEvent(LoggingEvent event) {
		// Stores the same empty array that initAdapter uses as its default, so the next view
		// starts with no items.
		PreferencesManager.INSTANCE.edit().putString(PREF_CACHED_ITEMS, "[]").apply();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_myads, container, false);
		emptyView = (ViewStub) rootView.findViewById(R.id.empty_items_list);
		// onViewCreated runs after this and sets the stub's layout again, so this choice does not
		// last.
		if (!TextUtils.isEmpty(emptyMessage))
			emptyView.setLayoutResource(R.layout.fragment_show_message);

		servErrorView = rootView.findViewById(R.id.server_error_message_view);
		servErrorView.setVisibility(View.GONE);

		swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		swipeContainer.setOnRefreshListener(this);
		swipeContainer.setColorSchemeResources(R.color.theme_dark);
		swipeContainer.setNestedScrollingEnabled(true);

		minimumScrollItems = 100000;
		initAdapter();
		// initAdapter runs first so that postList and the adapter exist, filled from the cache,
		// before loading starts.
		loadMainPostList();

		return rootView;
	}

	@Override
	protected void initAdapter() {
		postListContainer = (RecyclerView) rootView.findViewById(R.id.mainv2_postlist_container);
		// Reserves 50dp, converted to pixels, below the list.
		postListContainer.addItemDecoration(new BottomOffsetDecoration((int) Utils.dipToPixels(getActivity(), 50)));
		postListContainer.setNestedScrollingEnabled(true);
		postListContainer.setHasFixedSize(true);
		columns = getResources().getInteger(R.integer.mainv2_postlist_gridcolumns);
		layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
		postListContainer.setLayoutManager(layoutManager);
		// With no stored value the default "[]" parses to an empty list, so postList starts empty
		// instead of null.
		String json = PreferencesManager.INSTANCE.read().getString(PREF_CACHED_ITEMS, "[]");
		Type listType = new TypeToken<List<ApiItem>>() {}.getType();
		postList = new Gson().fromJson(json, listType);
		// Must follow the postList assignment because MyAdsAdapter receives that list object,
		// which the fragment and the adapter then share.
		postListAdapter = getAdapter();
		postListContainer.setAdapter(postListAdapter);
		postListContainer.addItemDecoration(new MyAdsItemDecoration(getActivity(), ContextCompat.getColor(getActivity(), R.color.lightest_gray), 8));
	}

	@Override
	protected void cacheItems() {
		Type listType = new TypeToken<List<ApiItem>>() {}.getType();
		// Uses the same type token as initAdapter so the stored JSON reads back as List<ApiItem>.
		String json = new Gson().toJson(postList, listType);
		PreferencesManager.INSTANCE.edit().putString(PREF_CACHED_ITEMS, json).apply();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Applies only while the stub is not yet inflated.
		emptyView.setLayoutResource(R.layout.no_ads_of_mine_layout);
	}

	@Override
	protected void checkItemListIsEmpty() {
		if (postList.isEmpty()) {
			// The inflated layout carries this id, so finding it tells whether the stub was
			// inflated already. The first empty list finds null, inflates and wires the button;
			// later ones find the view and show it.
			final View view = rootView.findViewById(R.id.empty_inflated);

			if (view == null) {
				emptyView.inflate();
				View noMessagesLayout = rootView.findViewById(R.id.empty_inflated);

				View postAdButton = noMessagesLayout.findViewById(R.id.no_ads_button);
				postAdButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), MainActivityWithFooter.class);
						// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivityWithFooter
						// instance and clears the activities above it instead of stacking a new
						// copy.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("openInPostAd", true);
						startActivity(i);
					}
				});
			}
			else {
				view.setVisibility(View.VISIBLE);
			}
			Log.e("Empty View", "VISIBLE");
		}
		else {
			emptyView.setVisibility(View.GONE);
			Log.e("Empty View", "GONE");
		}
	}

	@Override
	public int getColumnSpanFromItem(int position) {
		return getResources().getInteger(R.integer.mainv2_postlist_gridcolumns);
	}

	@Override
	public void openPost(ApiItem mItem) {
		Log.e("POSTID", String.valueOf(mItem.getShortID()));
		Intent intent = new Intent(getActivity(), ItemMessagesActivity.class);
		// The item goes in as the "preload" extra, so ApiItem has to be Parcelable or Serializable
		// for this call to compile.
		intent.putExtra("preload", mItem);
		startActivity(intent);
	}

	@Override
	protected PostGridAdapter getAdapter() {
		return new MyAdsAdapter(this, postList, postListContainer);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with RESULT_OK reloads; every other result is ignored.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK){
			onRefresh();
		}
	}

	@Override
	public void updateNumberOfAds() {
		// A detached fragment has no activity and so no tabs to update.
		if (getActivity() == null)
			return;

		TabLayout tabLayout = getActivity().findViewById(R.id.profile_tabs);
		// Writes the item count into the first tab's label, for example " (3)" after the label
		// text when postList holds three items.
		tabLayout.getTabAt(0).setText(getString(R.string.MFE0M4) + " (" + postList.size() + ")");
	}

	public void refreshList() {
		onRefresh();
	}
}
