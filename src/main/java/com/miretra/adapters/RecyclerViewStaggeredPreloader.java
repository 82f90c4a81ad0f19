/*
 * Drives Glide's ListPreloader from scrolling in a RecyclerView laid out as a staggered grid. The
 * Activity, FragmentActivity and Fragment constructors each get a RequestManager from Glide.with
 * and delegate to the RequestManager constructor. That constructor builds the ListPreloader from
 * the model provider, the size provider and maxPreload, and wraps it in
 * RecyclerToListViewStaggeredScrollListener. Scroll movement is forwarded to that wrapper, which
 * calls the preloader when the visible range or the item count changes.
 */
package com.miretra.adapters;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.RequestManager;

@SuppressWarnings("WeakerAccess")
public final class RecyclerViewStaggeredPreloader<T> extends RecyclerView.OnScrollListener {

    private final RecyclerToListViewStaggeredScrollListener recyclerScrollListener;

    public RecyclerViewStaggeredPreloader(@NonNull Activity activity,
            @NonNull ListPreloader.PreloadModelProvider<T> preloadModelProvider,
            @NonNull ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider,
            int maxPreload) {
            this(Glide.with(activity), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    public RecyclerViewStaggeredPreloader(@NonNull FragmentActivity activity,
            @NonNull ListPreloader.PreloadModelProvider<T> preloadModelProvider,
            @NonNull ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider,
            int maxPreload) {
            this(Glide.with(activity), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    public RecyclerViewStaggeredPreloader(@NonNull Fragment fragment,
            @NonNull ListPreloader.PreloadModelProvider<T> preloadModelProvider,
            @NonNull ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider,
            int maxPreload) {
            this(Glide.with(fragment), preloadModelProvider, preloadDimensionProvider, maxPreload);
    }

    public RecyclerViewStaggeredPreloader(@NonNull RequestManager requestManager,
            @NonNull ListPreloader.PreloadModelProvider<T> preloadModelProvider,
            @NonNull ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider,
            int maxPreload) {
            // maxPreload bounds how many items past the visible range the preloader requests.
            ListPreloader<T> listPreloader = new ListPreloader<>(requestManager,
                                                                 preloadModelProvider,
                                                                 preloadDimensionProvider,
                                                                 maxPreload);
            recyclerScrollListener =
                new RecyclerToListViewStaggeredScrollListener(listPreloader);
    }

    /**
     * Only onScrolled is overridden, so scroll state changes do not reach the preloader.
     */
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        recyclerScrollListener.onScrolled(recyclerView, dx, dy);
    }
}
