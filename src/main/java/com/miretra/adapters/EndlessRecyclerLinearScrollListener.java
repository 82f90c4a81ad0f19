package com.miretra.adapters;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Paging for a LinearLayoutManager. The cast in onScrolled throws if the RecyclerView uses another
 * manager.
 */
public abstract class EndlessRecyclerLinearScrollListener extends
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

	private int visibleItemCount;
	private int totalItemCount;

	private int scrollState;
	private int firstVisibleItem;
	private int lastVisibleItem;

	public EndlessRecyclerLinearScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
		// Page numbering starts at visibleThreshold, not 0, and resets to it whenever the list
		// shrinks.
		this.startingPageIndex = visibleThreshold;
		this.currentPage = this.startingPageIndex;
	}

	// This happens many times a second during a scroll, so be wary of the code
	// you place here.
	// We are given a few useful parameters to help us work out if we need to
	// load some more data,
	// but first we check if we are waiting for the previous load to finish.
	@Override
	public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		// Runs before the positions below are refreshed, so it sees the previous event's values.
		// On the first event both are 0.
		if (firstVisibleItem <= 10) {
			updateDataBasedUponLastVisible(lastVisibleItem, RecyclerView.SCROLL_STATE_DRAGGING);
			onScrollStopped(firstVisibleItem, lastVisibleItem);
		}

		LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView
				.getLayoutManager();
		visibleItemCount = mLayoutManager.getChildCount();
		totalItemCount = mLayoutManager.getItemCount();
		firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
		lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

		// A smaller list means the data was reset, so paging restarts. An empty list waits for its
		// first load before loading more.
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
			// Example: visibleThreshold 30 gives 30/3 = 10 by integer division. With 100 items, a
			// load starts once the last visible position is 89 or more. The page passed is the one
			// after currentPage.
			onLoadMore(currentPage + 1, totalItemCount);
			loading = true;
		}
	}

	@Override
	public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int state) {
		super.onScrollStateChanged(recyclerView, state);
		// Kept so the delayed task below can check the state is still idle.
		scrollState = state;

		updateDataBasedUponLastVisible(lastVisibleItem, state);

		if (state == RecyclerView.SCROLL_STATE_IDLE) {
			// Each idle state posts a new check. After 200 ms, onScrollStopped runs only if no
			// scroll began meanwhile. It runs on the main thread, with the list's views.
			recyclerView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
						onScrollStopped(firstVisibleItem, lastVisibleItem);
						Log.d("SCROLL", "onStoppped executed");
					}
				}
			}, 200);
		}
	}

	// Defines the process for actually loading more data based on page
	public abstract void onLoadMore(int page, int totalItemsCount);

	public abstract void updateDataBasedUponLastVisible(int lastVisibleItem, int scrollState);

	public abstract void onScrollStopped(int firstVisibleItem, int lastVisibleItem);
}
