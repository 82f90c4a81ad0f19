/*
 * Builds on the staggered-grid endless scroll listener and turns its tracked first and last
 * visible positions into two extra callbacks. On every change of scroll state, the subclass is
 * told the last visible item and the new state, and a stop is reported when the list goes idle.
 * Near the top of the list, each scroll event reports both.
 */
package com.miretra.adapters;

import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessNotifyScrollListener extends EndlessRecyclerScrollListener
{
    public EndlessNotifyScrollListener(int visibleThreshold)
    {
        super(visibleThreshold);
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int scrollState)
    {
        super.onScrollStateChanged(recyclerView, scrollState);
        // lastVisibleItem holds the value from the most recent onScrolled, so it reflects where
        // scrolling last left the list.
        updateDataBasedUponLastVisible(lastVisibleItem, scrollState);
        if (scrollState == RecyclerView.SCROLL_STATE_IDLE)
        {
            // Reported at once on idle, with no delay or recheck.
            onScrollStopped(firstVisibleItem, lastVisibleItem);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        // The superclass call must come first because it refreshes firstVisibleItem and
        // lastVisibleItem and may trigger onLoadMore.
        super.onScrolled(recyclerView, dx, dy);
        // While the first visible position is 10 or less, every scroll event reports both
        // callbacks, with the state given as dragging.
        if (firstVisibleItem <= 10)
        {
            updateDataBasedUponLastVisible(lastVisibleItem, RecyclerView.SCROLL_STATE_DRAGGING);
            onScrollStopped(firstVisibleItem, lastVisibleItem);
        }
    }

    public abstract void updateDataBasedUponLastVisible(int lastVisibleItem, int scrollState);

    public abstract void onScrollStopped(int firstVisibleItem, int lastVisibleItem);
}
