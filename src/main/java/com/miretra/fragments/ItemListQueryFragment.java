/*
 * Loads a paged list of ApiItem from a Volley GET to queryURL and shows it in a staggered grid
 * with pull-to-refresh. loadMainPostList clears the list and asks for offset 0, and the endless
 * scroll listener asks for later pages at nextOffsetToLoad. Each response is parsed with Gson,
 * appended to postList and handed whole to the adapter, after which the offset moves on by one
 * page. pendingPageRequests counts unanswered requests, so a refresh is refused while a page is
 * still in flight. Subclasses supply queryURL and queryParams and can hook into caching, the ad
 * count and page merging.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.adapters.EndlessRecyclerScrollListener;
import com.miretra.adapters.ItemOffsetDecoration;
import com.miretra.adapters.PostGridAdapter;
import com.miretra.interfaces.InternetRequester;
import com.miretra.interfaces.ResetFiltersListener;
import com.miretra.models.ApiItem;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.UnitConverter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ItemListQueryFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	public final static String TAG = "staggeredHome";

	protected StaggeredGridLayoutManager layoutManager;
	protected RecyclerView postListContainer;
	protected List<ApiItem> postList;
	protected PostGridAdapter postListAdapter;
	protected View rootView;
	protected View servErrorView;
	protected int columns;

	/**
	 * Offset of the next page to request; reset to 0 by a full reload and advanced by
	 * minimumScrollItems after each page arrives.
	 */
	protected int nextOffsetToLoad = 0;
	/**
	 * Number of page requests sent but not answered yet: requestPosts increments it and both
	 * response listeners decrement it.
	 */
	private int pendingPageRequests = 0;
	/**
	 * Page size sent as limit. For example, 10 initial posts times 2 columns gives 20, so pages
	 * start at offsets 0, 20 and 40.
	 */
	protected int minimumScrollItems;
	protected String emptyMessage = "";

	protected boolean loadMoreInitialPosts;


	protected ViewStub emptyView;
	protected SwipeRefreshLayout swipeContainer;

	/**
	 * Parameters for every page request; getPostListRequestUrl writes offset and limit into this
	 * same map, so a map given through setQueryParams is changed in place.
	 */
	protected Map<String, String> queryParams = new HashMap<>();
	protected String queryURL = "";
	private ResetFiltersListener resetListener;

	private RecyclerView.ItemDecoration itemsDecoration;

	public ItemListQueryFragment() {
		super();
		this.loadMoreInitialPosts = true;

	}

	public void setEmptyMessage(String emptyMessage) {
		this.emptyMessage = emptyMessage;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-reads the column count from the resources that apply to the new configuration.
		layoutManager.setSpanCount(getResources().getInteger(R.integer.mainv2_postlist_gridcolumns));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_categoryadsv3, container, false);
		emptyView = (ViewStub) rootView.findViewById(R.id.empty_items_list);
		servErrorView = rootView.findViewById(R.id.server_error_message_view);
		servErrorView.setVisibility(View.GONE);
		swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
		swipeContainer.setOnRefreshListener(this);
		swipeContainer.setColorSchemeResources(R.color.theme_dark);
		minimumScrollItems = getResources().getInteger(R.integer.initialPostLoad) * getResources().getInteger(R.integer.mainv2_postlist_gridcolumns);
		// initAdapter must run before loadMainPostList, because it creates the postList that
		// loadMainPostList clears.
		initAdapter();
		loadMainPostList();

		// The host activity is cast to InternetRequester without a check here, so it must
		// implement that interface.
		if (!InternetConnectionManager.INSTANCE.isThereConnection())
			((InternetRequester) getActivity()).onConnectionLost();

		return rootView;
	}

	public void setQueryParams(Map<String, String> queryParams) {
		this.queryParams = queryParams;
	}

	@Override
	public void onRefresh() {
		// The swipe spinner is hidden at once; if a page request is still pending, the refresh is
		// dropped instead of starting a second load.
		swipeContainer.setRefreshing(false);
		if (pendingPageRequests > 0) {
			setShowProgressBar(false);
			return;
		}
		if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
			if (getActivity() instanceof InternetRequester)
				((InternetRequester) getActivity()).onConnectionLost();
		} else {
			nextOffsetToLoad = 0;
			loadMainPostList();
		}
	}

	private void setShowProgressBar(boolean isRefreshing) {
		// no progress indicator when there are already posts to show
		if (isRefreshing && (postList != null && !postList.isEmpty())) {
			return;
		}
		swipeContainer.setRefreshing(isRefreshing);
	}

	@Override
	public void onDestroy() {
		swipeContainer.setActivated(false);
		super.onDestroy();
	}

	public List<ApiItem> getPostList() {
		return postList;
	}

	/**
	 * Clears the list and asks for the first page; the grid is redrawn when that response hands
	 * the new list to the adapter.
	 */
	public void loadMainPostList() {
		setShowProgressBar(true);
		postList.clear();
		nextOffsetToLoad = 0;
		requestPosts(0);
	}

	protected RecyclerView.ItemDecoration getItemDecoration() {
		int space = UnitConverter.dpToPx(2);
		// The decoration is kept in itemsDecoration so that initAdapter can remove it before
		// adding a new one.
		itemsDecoration = new ItemOffsetDecoration(space, 0, 3);
		return itemsDecoration;
	}

	/**
	 * Highlight items take one column and milestone items take the full span count, e.g. 2 in a
	 * two-column grid. Any other item, a position past the end or an empty list gives 1. Highlight
	 * is tested first, so an item that is both gets 1.
	 */
	public int getColumnSpanFromItem(int position) {
		if (postList != null && !postList.isEmpty()) {
			if (position < postList.size()) {

				if (postList.get(position).isHighlight())
					return 1;

				if (postList.get(position).isMilestone())
					return ((StaggeredGridLayoutManager) postListContainer.getLayoutManager()).getSpanCount();
			}
		}
		return 1;
	}

	protected PostGridAdapter getAdapter() {
		return new PostGridAdapter(this, postList, postListContainer);
	}


	/**
	 * Builds the URL for the given offset and enqueues a GET whose listeners hold this fragment
	 * only weakly; the pending count rises once per call.
	 */
	private void requestPosts(int offset) {
		String requestUrl = getPostListRequestUrl(offset);
		final RequestBuilder postRequest = new RequestBuilder(Request.Method.GET, requestUrl, new PostsRequestResponseListener(this), new PostsRequestErrorListener(this));

		postRequest.enqueue();
		pendingPageRequests++;
	}

	protected void initAdapter() {
		postListContainer = (RecyclerView) rootView.findViewById(R.id.mainv2_postlist_container);
		postListContainer.setHasFixedSize(true);

		columns = getResources().getInteger(R.integer.mainv2_postlist_gridcolumns);
		layoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
		postListContainer.setLayoutManager(layoutManager);

		// Removing the earlier decoration first keeps repeated calls from stacking item offsets.
		if (itemsDecoration != null)
			postListContainer.removeItemDecoration(itemsDecoration);

		postListContainer.addItemDecoration(getItemDecoration());
		postList = new ArrayList<>();
		postListAdapter = getAdapter();
		postListContainer.setAdapter(postListAdapter);

		setPostListListeners();

	}

	/**
	 * Appends each new page to the end of the list; the response listener always passes the
	 * fragment's own postList.
	 */
	protected void addItemsToPostList(List<ApiItem> postList, List<ApiItem> morePosts) {
		postList.addAll(morePosts);
	}

	protected void onRequestError(VolleyError error) {
		VolleyLog.d(TAG, "Error: " + error.getMessage());
		setShowProgressBar(false);
		// statusCode stays 0 when the error has no network response, because reading it then
		// throws the caught NullPointerException. Only a 500 opens the server error screen; every
		// other code just hides the progress indicator.
		int statusCode = 0;
		try {
			statusCode = error.networkResponse.statusCode;
		} catch (NullPointerException e) {
			Log.e(TAG, "onErrorResponse no devolvi\u00f3 statusCode, no se puede identificar el error en la request");
		}

		switch (statusCode) {

			case 500:
				prepareAndShowServerErrorScreen();
				break;

		}
	}

	/**
	 * The retry button hides this screen and reloads from offset 0. IllegalStateException is
	 * caught because getResources throws it once the fragment is detached.
	 */
	private void prepareAndShowServerErrorScreen() {
		try {
			servErrorView.setVisibility(View.VISIBLE);
			((TextView) servErrorView.findViewById(R.id.message)).setText(getResources().getString(R.string.M62RV3));
			((TextView) servErrorView.findViewById(R.id.btn_retry_text)).setText(getResources().getString(R.string.M5MOS9));

			servErrorView.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					servErrorView.setVisibility(View.GONE);
					loadMainPostList();
				}
			});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private boolean hasEmptyMessage() {
		return !emptyMessage.isEmpty();
	}

	/**
	 * Picks one of two empty states. With an emptyMessage, the stub shows that text and hides the
	 * change-location view. Without one, the stub is shown and the change-filters button appears
	 * only when resetListener is set.
	 */
	protected void checkItemListIsEmpty() {

		if (postList.isEmpty()) {
			if (hasEmptyMessage()) {
				try {
					// A ViewStub can be inflated only once, so it is inflated only while it is
					// still in the layout.
					if (emptyView.getParent() != null)
						emptyView.inflate();
					emptyView.setVisibility(View.VISIBLE);
					((TextView) rootView.findViewById(R.id.no_results_text)).setText(emptyMessage);
					rootView.findViewById(R.id.change_filters_or_location).setVisibility(View.GONE);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} else {
				// setVisibility(VISIBLE) on a ViewStub inflates it if it has not been inflated
				// yet.
				emptyView.setVisibility(View.VISIBLE);

				View changeFiltersButton = rootView.findViewById(R.id.button_change_filters);
				if (changeFiltersButton != null) {
					if (resetListener != null) {
						changeFiltersButton.setVisibility(View.VISIBLE);
						// The click casts the parent fragment to HomeFragment, so this path
						// requires that parent type.
						changeFiltersButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								((HomeFragment) getParentFragment()).showFiltersPage();
							}
						});
					} else
						changeFiltersButton.setVisibility(View.GONE);
				}

				Log.e("Empty View", "VISIBLE");

			}
		} else {
			emptyView.setVisibility(View.GONE);
			Log.e("Empty View", "GONE");
		}

	}

	/**
	 * Negative offsets are sent as 0. For example, offset 40 with a page size of 20 puts offset=40
	 * and limit=20 into queryParams before ApiUrls builds the URL from queryURL.
	 */
	protected String getPostListRequestUrl(int offset) {

		if (offset >= 0)
			queryParams.put("offset", String.valueOf(offset));
		else
			queryParams.put("offset", String.valueOf(0));

		queryParams.put("limit", String.valueOf(minimumScrollItems));

		return ApiUrls.INSTANCE.loadParams(queryURL, queryParams);
	}

	private void setPostListListeners() {
		// Clearing first means only one endless-scroll listener asks for pages, even if
		// initAdapter runs again.
		postListContainer.clearOnScrollListeners();
		postListContainer.addOnScrollListener(new EndlessRecyclerScrollListener(minimumScrollItems) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// Without a connection the host is told instead; otherwise the next page starts at
				// nextOffsetToLoad.
				if (!InternetConnectionManager.INSTANCE.isThereConnection())
					((InternetRequester) getActivity()).onConnectionLost();
				else {
					// This is generated when the user scrolls down, the app just wants to load more posts
					Log.d("scroll", "cargando offset.: " + nextOffsetToLoad);
					requestPosts(nextOffsetToLoad);
				}
			}
		});
	}

	/**
	 * Opens the detail screen only for an item with a long id, passing both the id and the item
	 * itself as extras.
	 */
	public void openPost(ApiItem post) {
		if (post != null && post.getLongID() != null) {
			Log.e("POSTID", post.getLongID());
			Intent intent = new Intent(getActivity(), DisplayAdActivity.class);
			intent.putExtra("postId", post.getLongID());
			intent.putExtra("postPreload", post);
			startActivity(intent);
		}
	}

	// subclasses override this to cache items
	protected void cacheItems() {

	}

	// subclasses override this to update number of ads
	public void updateNumberOfAds() {

	}

	private static class PostsRequestErrorListener implements Response.ErrorListener {

		/**
		 * A weak reference lets a fragment that is gone be collected while its request is queued;
		 * the callback then does nothing.
		 */
		private final WeakReference<Fragment> fragmentWeakReference;

		public PostsRequestErrorListener(Fragment fragment) {
			this.fragmentWeakReference = new WeakReference<>(fragment);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			ItemListQueryFragment activity = (ItemListQueryFragment) fragmentWeakReference.get();
			if (activity == null) {
				return;
			}
			activity.pendingPageRequests--;
			activity.onRequestError(error);

		}
	}

	private static class PostsRequestResponseListener implements Response.Listener<JSONObject> {

		private final WeakReference<Fragment> fragmentWeakReference;

		PostsRequestResponseListener(Fragment fragment) {
			this.fragmentWeakReference = new WeakReference<>(fragment);
		}

		@Override
		public void onResponse(JSONObject response) {
			ItemListQueryFragment activity = (ItemListQueryFragment) fragmentWeakReference.get();
			if (activity == null) {
				return;
			}
			// The pending count drops before parsing, so a response without an items array still
			// allows a later refresh, but it returns with the list unchanged.
			activity.pendingPageRequests--;

			JSONArray items = null;

			try {
				items = response.getJSONArray("items");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			Type listType = new TypeToken<List<ApiItem>>() {
			}.getType();

			JsonParser parser = new JsonParser();
			// Gson maps the items array to ApiItem objects through the TypeToken's generic list
			// type.
			List<ApiItem> morePosts = new Gson().fromJson(parser.parse(items.toString()), listType);

			// this add all the posts to the main posts list
			activity.addItemsToPostList(activity.postList, morePosts);

			activity.cacheItems();

			Log.i("scroll", "offset" + activity.nextOffsetToLoad + ", " + activity.postList.size() + " posts");

			// Every page hands the whole list to the adapter; only the first checks for emptiness.
			activity.postListAdapter.setAll(activity.postList);
			// nextOffsetToLoad is still 0 only for the first page after a reload, so the empty
			// state is checked once per load, before the offset moves on.
			if (activity.nextOffsetToLoad == 0) {
				activity.checkItemListIsEmpty();
			}

			activity.nextOffsetToLoad += activity.minimumScrollItems;

			activity.setShowProgressBar(false);
			// cacheItems, then this hook, run after every parsed page.
			activity.updateNumberOfAds();
		}
	}

}
