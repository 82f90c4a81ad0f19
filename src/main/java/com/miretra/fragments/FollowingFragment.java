/*
 * Shows a paged, pull-to-refresh list of posts from the social search endpoint, in one of four
 * layouts picked from a stored preference. loadMainPostList resets the item list, installs the
 * layout manager, decoration, adapter and scroll listeners, then requests offset 0. Scroll
 * listeners call onLoadMoreItems near the end, which requests nextOffsetToLoad; the response
 * listener appends parsed items, advances nextOffsetToLoad by minimumScrollItems and stops the
 * spinner. pendingPageRequests counts requests in flight, and onRefresh does nothing while any
 * remain. Errors stop the spinner, and an HTTP 500 shows a retry screen that reloads from offset
 * 0.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.integration.recyclerview.RecyclerViewPreloader;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.activities.TrackedActivity;
import com.miretra.adapters.BaseItemsAdapter;
import com.miretra.adapters.EndlessNotifyScrollListener;
import com.miretra.adapters.EndlessRecyclerLinearScrollListener;
import com.miretra.adapters.GalleryItemsAdapter;
import com.miretra.adapters.GalleryListItemDecoration;
import com.miretra.adapters.GridItemOffsetDecoration;
import com.miretra.adapters.GridItemsAdapter;
import com.miretra.adapters.ItemOffsetDecoration;
import com.miretra.adapters.LinearItemsAdapter;
import com.miretra.adapters.LinearListItemDecoration;
import com.miretra.adapters.RecyclerViewStaggeredPreloader;
import com.miretra.adapters.StaggeredItemsAdapter;
import com.miretra.constants.FiltersConstants;
import com.miretra.events.EmptyFollowingsEvent;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.interfaces.IQuickMessage;
import com.miretra.interfaces.ItemListAdapter;
import com.miretra.interfaces.ItemsFragment;
import com.miretra.interfaces.OnNavigationKeywordResultArrivedListener;
import com.miretra.layoutmanagers.CustomGridLayoutManager;
import com.miretra.layoutmanagers.CustomLinearLayoutManager;
import com.miretra.layoutmanagers.CustomStaggeredLayoutManager;
import com.miretra.models.ApiItem;
import com.miretra.models.Item;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.DisplayUtils;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.UnitConverter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ItemsFragment {

    private final String TAG = "FollowingFragment";
    private SwipeRefreshLayout swipeContainer;
    private RecyclerView itemListContainer;
    /**
     * Decoration currently attached to itemListContainer, kept so a reload can remove it before
     * adding the new one.
     */
    private RecyclerView.ItemDecoration itemsDecoration;

    /**
     * Replaced with a new empty list on each loadMainPostList before the adapter is built with it;
     * responses append to it and then notify the adapter.
     */
    private List<Item> items;

    private BaseItemsAdapter adapter;

    /**
     * Offset for the next page. It starts at 0, is set back to 0 before each full reload, and
     * grows by minimumScrollItems after each successful response, e.g. 0, 20, 40 for a page size
     * of 20. addItemsToPostList treats 0 as the first page.
     */
    private int nextOffsetToLoad = 0;
    /**
     * Requests enqueued but not yet answered. requestPosts raises it, both listeners lower it, and
     * onRefresh ignores swipes while it is above 0.
     */
    private int pendingPageRequests = 0;
    /**
     * Chooses the adapter: 0 linear, 1 gallery, 2 staggered, 3 grid. It also chooses the matching
     * layout manager, decoration and scroll listener.
     */
    private int layoutType;

    private View rootView;
    /**
     * Page size, sent as limit and added to the offset after each page; also the threshold passed
     * to the endless scroll listeners.
     */
    private int minimumScrollItems;

    /**
     * Text shown in the empty view when no posts are loaded.
     */
    private String emptyMessage;
    private View servErrorView;

    /**
     * Stub for the empty-list view, inflated the first time checkItemListIsEmpty finds no items.
     */
    private ViewStub emptyView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Twice the initialPostLoad resource: with a value of 10, each page asks for 20 items.
        minimumScrollItems = getResources().getInteger(R.integer.initialPostLoad) * 2;

        // Read only here, so a change to the stored layout takes effect only when the fragment is
        // created again.
        layoutType = PreferencesManager.INSTANCE.read().getInt("catListLayout", FiltersConstants.getDefaultLayoutType());

        this.emptyMessage = getString(R.string.MQECPN);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(R.layout.fragment_following, container, false);
        this.emptyView = rootView.findViewById(R.id.empty_items_list);

        this.servErrorView = rootView.findViewById(R.id.server_error_message_view);
        // Stays hidden until a 500 response calls prepareAndShowServerErrorScreen.
        servErrorView.setVisibility(View.GONE);

        swipeContainer = rootView.findViewById(R.id.swipe_refresh);
        swipeContainer.setOnRefreshListener(this);
        swipeContainer.setColorSchemeResources(R.color.theme_dark);

        itemListContainer = rootView.findViewById(R.id.following_recycler);

        // Being offline here only notifies the host activity, which is cast to TrackedActivity;
        // the first request below is still sent.
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            ((TrackedActivity) getActivity()).onConnectionLost();
        }

        loadMainPostList(); //setea listener y carga la primera página

        return this.rootView;
    }

    /**
     * Rebuilds the list from scratch for layoutType, then shows the spinner and requests offset 0.
     * Creation, swipe refresh and retry all call it with nextOffsetToLoad at 0, either its initial
     * value or reset by the caller.
     */
    private void loadMainPostList() {
        try {
            items = new ArrayList<>();
            itemListContainer.setHasFixedSize(true);

            RecyclerView.LayoutManager layoutManager = getLayoutManager();
            layoutManager.setItemPrefetchEnabled(true);

            // Removing the previous decoration first keeps repeated reloads from stacking offsets
            // or dividers.
            if (itemsDecoration != null) {
                itemListContainer.removeItemDecoration(itemsDecoration);
            }
            itemsDecoration = getItemDecoration();
            itemListContainer.addItemDecoration(itemsDecoration);
            itemListContainer.setLayoutManager(layoutManager);

            // Built after items is replaced, so the adapter receives the new empty list.
            adapter = getAdapter();
            itemListContainer.setAdapter(adapter);

            setPostListListeners();

            swipeContainer.setRefreshing(true);

            // The response is treated as the first page because nextOffsetToLoad is 0 at this
            // point.
            requestPosts(0);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Staggered uses three vertical spans with gap handling off. Grid uses two spans, where view
     * types 0 and 1 take one column and every other type spans both.
     */
    private RecyclerView.LayoutManager getLayoutManager() {
        if(layoutType == 2) {
            int spans = 3;
            StaggeredGridLayoutManager layoutManager = new CustomStaggeredLayoutManager(spans, StaggeredGridLayoutManager.VERTICAL);
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            return layoutManager;
        }
        else if(layoutType == 3) {
            GridLayoutManager layoutManager = new CustomGridLayoutManager(getActivity(), 2, 0);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Reads the adapter field at layout time, so the lookup follows whichever
                    // adapter loadMainPostList installs after creating this manager.
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                        case 1:
                            return 1;
                        default:
                            return 2;
                    }
                }
            });
            return layoutManager;
        }
        else { //lista
            return new CustomLinearLayoutManager(getContext());
        }
    }

    /**
     * Builds the decoration for layoutType and also stores it in itemsDecoration. Layout 2 uses 5
     * dp and 1 dp spacing, and layout 0 uses a light gray divider.
     */
    private RecyclerView.ItemDecoration getItemDecoration() {
        if(layoutType == 2) {
            int verticalSpace = UnitConverter.dpToPx(5);
            int listViewVerticalSpace = UnitConverter.dpToPx(1); //espaciado vertical
            itemsDecoration = new ItemOffsetDecoration(verticalSpace, listViewVerticalSpace, 0);
        }
        else if(layoutType == 3) {
            itemsDecoration = new GridItemOffsetDecoration(0, 0, 0, false);
        }
        else if(layoutType == 0) {
            itemsDecoration = new LinearListItemDecoration(getContext(), 0, ContextCompat.getColor(getContext(), R.color.lightest_gray), 8.0F); //divider gris muy claro
        }
        else if(layoutType == 1) {
            itemsDecoration = new GalleryListItemDecoration(0, 0, 0);
        }

        return itemsDecoration;
    }

    /**
     * Builds the adapter for layoutType with one inflated toolbar header view and the shared items
     * list, and turns off the facet, verticals, location and identity verification bars. It also
     * places the refresh spinner: with isToolbarHeaderEnabled false, the spinner runs from 0 dp to
     * 70 dp.
     */
    protected BaseItemsAdapter getAdapter() {
        List<View> headerViews = new LinkedList<>(Arrays.asList(getActivity().getLayoutInflater().inflate(R.layout.grid_toolbar_header, itemListContainer, false)));

        BaseItemsAdapter adapter;
        if(layoutType == 0) {
            adapter = new LinearItemsAdapter(this, itemListContainer, items, headerViews);
        }
        else if(layoutType == 1) {
            adapter = new GalleryItemsAdapter(this, itemListContainer, items, headerViews);

        }
        else if(layoutType == 2) {
            adapter = new StaggeredItemsAdapter(this, itemListContainer, items, headerViews);
        }
        else {
            adapter = new GridItemsAdapter(this, itemListContainer, items, headerViews);
        }

        ((ItemListAdapter) adapter).setShowFacets(false);
        ((ItemListAdapter) adapter).setShowVerticalsBar(false);
        ((ItemListAdapter) adapter).setShowLocationBar(false);
        ((ItemListAdapter) adapter).setShowIdentityVerificationBar(false);

        if(swipeContainer != null) {
            int progressViewStartOffset = UnitConverter.dpToPx(isToolbarHeaderEnabled() ? 45: 0);
            int progressViewEndOffset = progressViewStartOffset + UnitConverter.dpToPx(70);
            swipeContainer.setProgressViewOffset(false, progressViewStartOffset, progressViewEndOffset);
        }

        return adapter;
    }

    /**
     * Clears old listeners first so a reload leaves no stale paging or preload listeners on the
     * recycler. It then adds the paging listener and an image preloader with a preload count of
     * 10.
     */
    private void setPostListListeners() {
        itemListContainer.clearOnScrollListeners();
        itemListContainer.addOnScrollListener(getScrollListener());//siempre agregar el listener generico
        if(adapter instanceof StaggeredItemsAdapter) {
            itemListContainer.addOnScrollListener(new RecyclerViewStaggeredPreloader(this, (StaggeredItemsAdapter) adapter, adapter, 10));
        }
        else {
            itemListContainer.addOnScrollListener(new RecyclerViewPreloader(this, adapter, adapter, 10));
        }
    }

    /**
     * Both listener kinds take minimumScrollItems and call onLoadMoreItems from onLoadMore; only
     * the non-staggered one does anything when scrolling stops.
     */
    private RecyclerView.OnScrollListener getScrollListener() {
        if(layoutType == 2) {
            return new EndlessNotifyScrollListener(minimumScrollItems) {
                @Override
                public void onLoadMore(int firstVisibleItem, int totalItemCount) {
                    onLoadMoreItems();
                }

                @Override
                public void onScrollStopped(int firstVisibleItem, int lastVisibleItem) {
                }

                @Override
                public void updateDataBasedUponLastVisible(int firstVisibleItem, int lastVisibleItem) {
                }
            };
        }
        else {
            return new EndlessRecyclerLinearScrollListener(minimumScrollItems) {
                @Override
                public void onLoadMore(int firstVisibleItem, int totalItemCount) {
                    onLoadMoreItems();
                }

                @Override
                public void updateDataBasedUponLastVisible(int firstVisibleItem, int lastVisibleItem) {

                }

                /**
                 * If columns of the GridLayout have different heights, this may not cover all the scrolled items
                 * @param firstVisibleItem
                 * @param lastVisibleItem
                 */
                @Override
                public void onScrollStopped(int firstVisibleItem, int lastVisibleItem) {
                    // Only in the grid layout, preloads the main picture for indexes from
                    // firstVisibleItem up to, but not including, lastVisibleItem. Indexes outside
                    // items are skipped.
                    if(layoutType == 3) {
                        int i = firstVisibleItem;
                        while (i < lastVisibleItem) {
                            if(i >= 0 && i < items.size()) {
                                Item item = items.get(i);
                                prefetchItemImages(item);
                            }
                            i++;
                        }
                    }
                }
            };
        }
    }

    /**
     * Warms Glide's cache with the item's first picture at immediate priority, sized to the
     * device's real width and DisplayAdFragment's main picture height. It does nothing when there
     * are no pictures or the activity is gone or finishing.
     */
    private void prefetchItemImages(Item item) {
        final List<String> hashes = item.getPicsHashes();
        if(!CollectionUtils.isEmpty(hashes) && getActivity() != null && !getActivity().isFinishing()) {
            int realWidth = DisplayUtils.getRealWidth(getContext());
            int realHeight = DisplayAdFragment.getMainPicHeightInPixels(getContext());

            String picURL = MiretraPicURLBuilder.itemViewPic(hashes.get(0));

            Glide.with(this)
                    .load(picURL)
                    .priority(Priority.IMMEDIATE)
                    .preload(realWidth, realHeight);
        }
    }

    /**
     * Runs the request on the UI thread, where the fragment's counters and views are used. When
     * offline, it only notifies the activity and requests no page.
     */
    private void onLoadMoreItems() {
        if(getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
                        ((TrackedActivity) getActivity()).onConnectionLost();
                    } else {
                        Log.e("scroll", "cargando offset.: " + nextOffsetToLoad);
                        requestPosts(nextOffsetToLoad);
                    }
                }
            });
        }
    }

    /**
     * Solicita la lista de post con el offset abstracto, es decir, comenzará con x=offset registros,
     * @param offset
     */
    private void requestPosts(final int offset) {
        Log.i(TAG, "Start async request");
        Log.d(TAG, "page " + nextOffsetToLoad / minimumScrollItems);
        String url = getPostListRequestUrl(offset);

        RequestBuilder requestBuilder = new RequestBuilder(
                Request.Method.GET,
                url,
                new PostsRequestResponseListener(this),
                new PostsRequestErrorListener(this)
        );
        requestBuilder.enqueue();

        // Raised right after enqueueing. Each listener lowers it once, so it returns to 0 when
        // every request has been answered.
        pendingPageRequests++;
    }

    /**
     * Always sends limit=minimumScrollItems and a non-negative offset: a negative value such as -5
     * is sent as offset=0.
     */
    private String getPostListRequestUrl(int offset) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("limit", String.valueOf(minimumScrollItems));

        if(offset >= 0) {
            parameters.put("offset", String.valueOf(offset));
        }
        else {
            parameters.put("offset", String.valueOf(0));
        }

        return ApiUrls.INSTANCE.getSocialSearchPostListUrl(parameters);
    }

    /**
     * Appends a page and notifies the adapter. On the first page (nextOffsetToLoad 0), an empty
     * result posts EmptyFollowingsEvent and a non-empty one refreshes the whole adapter. Later
     * pages insert only the new range: 20 loaded plus 20 arriving notifies 20 items starting at
     * 20. It runs before the response listener advances nextOffsetToLoad, which is what makes the
     * first-page check work.
     */
    private void addItemsToPostList(List<ApiItem> items) {
        int lastIdx = this.items.size();
        this.items.addAll(items);

        if(nextOffsetToLoad == 0) {
            if(this.items.isEmpty()) {
                EventBus.getDefault().post(new EmptyFollowingsEvent());
            }
            else {
                this.adapter.notifyDataSetChanged();
            }
        }
        else if(items.size() > 0) {
            this.adapter.notifyItemRangeInserted(lastIdx, items.size());
        }

        checkItemListIsEmpty();
    }

    @Override
    public void onRefresh() {
        // Stops the swipe spinner at once; a reload that follows turns it on again in
        // loadMainPostList.
        swipeContainer.setRefreshing(false);

        if(pendingPageRequests > 0) {
            //ignorar el onRefresh hasta que terminen las pendientes
            return;
        }

        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            ((TrackedActivity) getActivity()).onConnectionLost();
        }
        else {
            nextOffsetToLoad = 0;
            loadMainPostList();
        }
    }

    /**
     * When there are no items, shows the empty view, and on first inflation also sets its message
     * and hides the filters-or-location link. Otherwise it hides the view.
     */
    private void checkItemListIsEmpty() {
        if(this.items.isEmpty()) {
            try {
                // ViewStub.inflate throws IllegalStateException after the first inflation, so
                // later calls end in the catch. After inflation, setVisibility on the stub is
                // applied to the inflated view, which lets the catch show it and the else branch
                // hide it.
                this.emptyView.inflate();
                this.emptyView.setVisibility(View.VISIBLE);

                TextView noItemsMessage = rootView.findViewById(R.id.no_results_text);
                noItemsMessage.setText(this.emptyMessage);

                View changeLocationOrFilters = rootView.findViewById(R.id.change_filters_or_location);
                changeLocationOrFilters.setVisibility(View.GONE);
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
                this.emptyView.setVisibility(View.VISIBLE);
            }
        }
        else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    private void onRequestError(VolleyError error) {
        VolleyLog.d(TAG, "Error: " + error.getMessage());

        // Stays 0 when there is no networkResponse, for example on a timeout. Only a 500 shows the
        // error screen; other errors only stop the spinner, so the user can swipe to retry.
        int statusCode = 0;
        try {
            statusCode = error.networkResponse.statusCode;
        }
        catch (NullPointerException e) {
            Log.e(TAG, "onErrorResponse no devolvió statusCode, no se puede identificar el error en la request");
        }
        swipeContainer.setRefreshing(false);
        if (statusCode == 500) {
            prepareAndShowServerErrorScreen();
        }
    }

    /**
     * Fills in the server error view's title and retry text, and makes the retry button hide the
     * view and reload from offset 0. An IllegalStateException is logged, as getString throws when
     * the fragment is no longer attached.
     */
    private void prepareAndShowServerErrorScreen() {
        try {
            servErrorView.setVisibility(View.VISIBLE);
            TextView errorTitle = servErrorView.findViewById(R.id.message);
            errorTitle.setText(getString(R.string.M62RV3));
            TextView retryMsg = servErrorView.findViewById(R.id.btn_retry_text);
            retryMsg.setText(getString(R.string.M5MOS9));
            View retryButton = servErrorView.findViewById(R.id.retry_button);
            retryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    servErrorView.setVisibility(View.GONE);
                    nextOffsetToLoad = 0;
                    loadMainPostList();
                }
            });
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void openPost(Item item, View viewClicked, int linearRecyclerPosition) {
        // Opens the post screen only for items with a long ID, passing that ID as postId and the
        // item itself as postPreload.
        if (item != null && item.getLongID() != null) {
            Log.e(TAG, "abriendo item " + item.getLongID());
            Intent openPostIntent = new Intent(getActivity(), DisplayAdActivity.class);
            openPostIntent.putExtra("postId", item.getLongID());
            openPostIntent.putExtra("postPreload", item);
            startActivity(openPostIntent);
        }
    }

    /**
     * Fixed answers for the ItemsFragment interface: this screen reports no categories, search,
     * verticals or toolbar header, and its no-op methods leave saving searches and showing more
     * items without effect.
     */
    @Override
    public boolean isCategoriesHeaderShowing() {
        return false;
    }

    @Override
    public boolean isSearchDataHeaderShowing() {
        return false;
    }

    @Override
    public boolean isSearchEditable() {
        return false;
    }

    @Override
    public boolean isSearchSaveable() {
        return false;
    }

    @Override
    public void saveSearch() {

    }

    @Override
    public void removeVerticalsHeaderItem(int position) {

    }

    @Override
    public boolean isVerticalsHeaderShowing() {
        return false;
    }

    @Override
    public void setNavigationKeywordResultArrivedListener(OnNavigationKeywordResultArrivedListener listener) {

    }

    @Override
    public IQuickMessage getQuickPanelsInterface() {
        // Casts the host activity, which must implement IQuickMessage or the cast throws
        // ClassCastException.
        return (IQuickMessage) getActivity();
    }

    @Override
    public boolean ignoreCurrentLocation() {
        return false;
    }

    @Override
    public void showMoreItems(int position) {

    }

    @Override
    public void showMoreItems() {

    }

    @Override
    public boolean isToolbarHeaderEnabled() {
        return false;
    }

    /**
     * Handles a page response while holding the fragment only weakly, so a pending request does
     * not keep a destroyed fragment in memory. If the fragment was collected, the response is
     * dropped and the counter is left unchanged.
     */
    private static class PostsRequestResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Fragment> fragmentWeakReference;

        PostsRequestResponseListener(Fragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(JSONObject response) {
            FollowingFragment fragment = (FollowingFragment) fragmentWeakReference.get();
            if(fragment == null) {
                return;
            }

            // Lowered before parsing. If the items array is missing, the method returns without
            // adding items or advancing the offset.
            fragment.pendingPageRequests--;

            JSONArray itemsJsonArr = null;
            try {
                itemsJsonArr = response.getJSONArray("items");

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }


            // A TypeToken gives Gson the full generic list type, which is otherwise erased, so
            // each JSON element becomes an ApiItem.
            Type founderListType = new TypeToken<List<ApiItem>>(){}.getType();
            ArrayList<ApiItem> itemsArr = new Gson().fromJson(new JsonParser().parse(itemsJsonArr.toString()), founderListType); //genera los posts a partir de la lista JSON

            fragment.addItemsToPostList(itemsArr);

            // Advanced only after the page is added, so the next onLoadMoreItems asks for the
            // following page.
            fragment.nextOffsetToLoad += fragment.minimumScrollItems;
            fragment.swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Uses the same weak-reference pattern as the response listener: it lowers the counter, then
     * passes the error to onRequestError.
     */
    private static class PostsRequestErrorListener implements Response.ErrorListener {

        private final WeakReference<Fragment> fragmentWeakReference;

        PostsRequestErrorListener(Fragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            FollowingFragment fragment = (FollowingFragment) fragmentWeakReference.get();
            if(fragment == null) {
                return;
            }

            fragment.pendingPageRequests--;
            fragment.onRequestError(error);
        }
    }


}
