/*
 * Adapts RecyclerView scroll callbacks to an AbsListView.OnScrollListener for a grid laid out by
 * StaggeredGridLayoutManager. Scroll states are mapped to their list-view equivalents. Scroll
 * movement is reduced to the first visible position, a visible count and the total item count, and
 * these are forwarded only when one of them changes. The view argument passed on is always null,
 * so the wrapped listener must not use it.
 */
package com.miretra.adapters;

import android.widget.AbsListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public final class RecyclerToListViewStaggeredScrollListener extends RecyclerView.OnScrollListener {
        /**
         * This value is passed on for any RecyclerView state other than the three mapped ones.
         */
        private static final int UNKNOWN_SCROLL_STATE = Integer.MIN_VALUE;
        private final AbsListView.OnScrollListener scrollListener;
        /**
         * These start at -1, so the first onScrolled call differs from them and is forwarded.
         */
        private int lastFirstVisible = -1;
        private int lastVisibleCount = -1;
        private int lastItemCount = -1;

        public RecyclerToListViewStaggeredScrollListener(@NonNull AbsListView.OnScrollListener scrollListener) {
                this.scrollListener = scrollListener;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int state) {
                int viewScrollState = UNKNOWN_SCROLL_STATE;
                switch (state) {
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                                viewScrollState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                                break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                                viewScrollState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
                                break;
                        case RecyclerView.SCROLL_STATE_IDLE:
                                viewScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                                break;
                }
                scrollListener.onScrollStateChanged(null, viewScrollState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int x, int y) {
                StaggeredGridLayoutManager layoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();
                // Only the first span's positions are read. Passing null makes the layout manager
                // allocate the arrays. The cast requires a StaggeredGridLayoutManager, and an
                // adapter must be set.
                int firstVisible = layoutManager.findFirstVisibleItemPositions(null)[0];
                int lastVisible = layoutManager.findLastVisibleItemPositions(null)[0];
                // This is the distance from first to last, not an inclusive count: first 4 and
                // last 10 give 6.
                int visibleCount = Math.abs(firstVisible - lastVisible);
                int totalItemCount = recyclerView.getAdapter().getItemCount();
                if ((firstVisible != lastFirstVisible || visibleCount != lastVisibleCount || totalItemCount != lastItemCount)) {
                        scrollListener.onScroll(null, firstVisible, visibleCount, totalItemCount);
                        lastFirstVisible = firstVisible;
                        lastVisibleCount = visibleCount;
                        lastItemCount = totalItemCount;
                }
        }
}
