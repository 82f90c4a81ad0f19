package com.miretra.adapters;

import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Paging for a StaggeredGridLayoutManager. Only the first span's positions ([0]) are used.
 */
public abstract class EndlessRecyclerScrollListener extends
		RecyclerView.OnScrollListener {
	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int visibleThreshold;
	// The current offset index of data you have loaded
	private int currentPage = 0;
	// The total number of items in the dataset after the last load
	private int previousTotalItemCount = 0;
	// True if we are still waiting for the last set of data to load.
	private boolean loading = true;
	// Sets the starting page index
	private int startingPageIndex = 0;

	/**
	 * Package-private so subclasses can read the values left by the last onScrolled.
	 */
	int visibleItemCount;
	int totalItemCount;
	int firstVisibleItem;
	int lastVisibleItem;

	public EndlessRecyclerScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
		this.startingPageIndex = visibleThreshold;
		this.currentPage = this.startingPageIndex;
	}

	// This happens many times a second during a scroll, so be wary of the code
	// you place here.
	// We are given a few useful parameters to help us work out if we need to
	// load some more data,
	// but first we check if we are waiting for the previous load to finish.
	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		StaggeredGridLayoutManager mLayoutManager = (StaggeredGridLayoutManager) recyclerView
				.getLayoutManager();
		visibleItemCount = mLayoutManager.getChildCount();
		totalItemCount = mLayoutManager.getItemCount();

		// Passing null makes the manager allocate a new array each call. Index 0 is the first
		// span.
		firstVisibleItem = ((StaggeredGridLayoutManager) recyclerView
				.getLayoutManager())
				.findFirstVisibleItemPositions(null)[0];
		lastVisibleItem = ((StaggeredGridLayoutManager) recyclerView
				.getLayoutManager()).findLastVisibleItemPositions(null)[0];

		// A smaller list means the data was reset, so paging restarts. An empty list waits for its
		// first load.
		if (totalItemCount < previousTotalItemCount) {
			this.currentPage = this.startingPageIndex;
			this.previousTotalItemCount = totalItemCount;
			if (totalItemCount == 0) {
				this.loading = true;
			}
		}
		// If it’s still loading, we check to see if the dataset count has
		// changed, if so we conclude it has finished loading and update the
		// current page
		// number and total item count.
		if (loading && (totalItemCount > previousTotalItemCount)) {
			loading = false;
			previousTotalItemCount = totalItemCount;
			currentPage++;
		}

		// If it isn’t currently loading, we check to see if we have breached
		// the visibleThreshold and need to reload more data.
		// If we do need to reload some more data, we execute onLoadMore to fetch
		// the data.
		if (!loading
				&& (lastVisibleItem >= totalItemCount - visibleThreshold / 3 - 1)) {
			Log.d("SCROLL", lastVisibleItem + " >= " + totalItemCount + " - "
					+ visibleThreshold + " - 1");
			Log.d("SCROLL", "loading: " + loading);
			// Example: visibleThreshold 30 and 100 items trigger a load once the last visible
			// position reaches 89.
			onLoadMore(currentPage + 1, totalItemCount);
			loading = true;
		}
	}

	// Defines the process for actually loading more data based on page
	public abstract void onLoadMore(int page, int totalItemsCount);
}
