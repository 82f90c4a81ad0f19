package com.miretra.adapters;

import android.widget.AbsListView;

/**
 * ListView listener that calls onLoadMore when the scroll gets within visibleThreshold items of
 * the end.
 */
public abstract class EndlessListViewScrollListener implements AbsListView.OnScrollListener
{
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 5;
    // The total number of items in the dataset after the last load
    private int previousTotal = 0;
    // True if we are still waiting for the last set of data to load.
    private boolean loading = true;

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we conclude it has finished loading and update the
        // total item count.
        // If the list was cleared or reloaded with fewer items, start counting from the new total.
        if (totalItemCount < previousTotal)
        {
            previousTotal = totalItemCount;
            loading = totalItemCount == 0;
        }
        if (loading)
        {
            // A load counts as finished only when the item count grows. A load that adds nothing
            // leaves loading true, and onLoadMore is never called again.
            if (totalItemCount > previousTotal)
            {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
        {
            // Example: 50 items, 10 visible, first visible 35 gives 40 <= 40, which triggers a
            // load.
            onLoadMore();
            // Set after the call, so repeated scroll events don't request the same page twice.
            loading = true;
        }
    }

    // Defines the process for actually loading more data
    public abstract void onLoadMore();

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Don't take any action on changed
    }
}
