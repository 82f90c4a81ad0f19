/*
 * Shows item posts in a three-column staggered grid, building on PeekAndPopItemsAdapter. When the
 * fragment enables its toolbar header, view type 0 becomes one full-span, non-recyclable holder
 * that wraps a LinearLayout filled with the caller's header views, filtered by four show flags
 * whose setters redraw only on a real change. Type 1 rows inflate a minimalist cell sized to a
 * third of the screen width with a ratio-clamped height, load the first picture through Glide and
 * open the post on click. The clicked item's id is saved to preferences so a later bind of that
 * row can clear it and fade the row in. The preload methods reuse the same URL and size rules so
 * preloaded images match what binding requests.
 */
package com.miretra.adapters;

import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.GlideApp;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.home.R;
import com.miretra.interfaces.ItemListAdapter;
import com.miretra.interfaces.ItemsFragment;
import com.miretra.models.DistanceItem;
import com.miretra.models.Item;
import com.miretra.models.RateAppItem;
import com.miretra.utils.DisplayUtils;
import com.miretra.utils.PreferencesManager;
import com.miretra.viewholders.AltPostViewHolder;
import com.miretra.viewholders.NativeAdViewHolder;
import com.miretra.viewholders.PostViewHolder;

import java.util.Collections;
import java.util.List;

public class StaggeredItemsAdapter extends PeekAndPopItemsAdapter implements ItemListAdapter {
    private static final int HEADERS_CONTAINER_LAYOUT_RESOURCE = R.layout.headers_container_layout;
    /**
     * Negative view types keep ad and sell-banner rows apart from the positive types passed to the
     * superclass.
     */
    private static final int ITEM_VIEW_TYPE_ITEM_AD = -6;
    private static final int ITEM_VIEW_TYPE_BANNER_SELL = -7;
    /**
     * Computed once in the constructor and read only by getPreloadSize; binding recomputes its
     * width from getPixelsWidth instead.
     */
    private int mViewWidth;
    private boolean showFacets = false, showLocationBar = false, showIdentityVerificationBar = false, showVerticalsBar = false;
    /**
     * Bounds on the image ratio used as height = width / ratio, so a cell is at most twice and at
     * least about 0.85 times its width.
     */
    private final float MIN_HEIGHT_RATIO = 1.1764705f, MAX_HEIGHT_RATIO = 0.5f;
    protected RecyclerView postListContainer;
    private LinearLayout headersContainerLayout;
    private List<View> headerViews;

    public StaggeredItemsAdapter(Fragment itemsFragment, RecyclerView postList, List<Item> posts, @Nullable List<View> headerViews) {
        super(itemsFragment, posts, postList);
        this.itemsFragment = itemsFragment;
        setViewWidth();
        this.postListContainer = postList;

        // Inflated against the RecyclerView without attaching, so the container gets suitable
        // layout params but is only added through the header holder.
        headersContainerLayout = (LinearLayout) LayoutInflater
                .from(itemsFragment.getActivity())
                .inflate(HEADERS_CONTAINER_LAYOUT_RESOURCE, postList, false)
                .findViewById(R.id.headers_container_layout);

        this.headerViews = headerViews;
    }

    private void setViewWidth() {
        mViewWidth = DisplayUtils.getRealWidth(itemsFragment.getActivity()) / getColumnsCount();
    }

    @Override
    public void setShowFacets(boolean show) {
        if (showFacets != show) {
            showFacets = show;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setShowLocationBar(boolean show) {
        if (showLocationBar != show) {
            showLocationBar = show;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setShowIdentityVerificationBar(boolean show) {
        if (showIdentityVerificationBar != show) {
            showIdentityVerificationBar = show;
            notifyDataSetChanged();
        }
    }

    @Override
    public void setShowVerticalsBar(boolean show) {
        if (showVerticalsBar != show) {
            showVerticalsBar = show;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int itemViewType) {
        RecyclerView.ViewHolder viewHolder;

        // If headerViews is null this block is skipped and type 0 falls to the default branch,
        // which hands it to the superclass.
        if (itemViewType == 0 && ((ItemsFragment) itemsFragment).isToolbarHeaderEnabled()) {
            if (headerViews != null) {
                for (View header : headerViews) {
                    // A hidden facets header is removed and skipped, so it is not added back
                    // below.
                    if ((header.getId() == com.miretra.base.R.id.facets_header && !showFacets)) {
                        headersContainerLayout.removeView(header);
                        continue;
                    }
                    // The location bar header stays while either the location flag or the identity
                    // verification flag is on.
                    if ((header.getId() == R.id.location_permissions_bar_header && !showLocationBar && !showIdentityVerificationBar)) {
                        Log.d("forceIdentity", "getId == header && !show");
                        headersContainerLayout.removeView(header);
                        continue;
                    }
                    // Removing before adding keeps a view from being added twice and rebuilds the
                    // container in list order.
                    headersContainerLayout.removeView(header);
                    headersContainerLayout.addView(header);
                }

                viewHolder = new PostViewHolder(headersContainerLayout);
                // Only one container exists, so the holder must not be recycled to another
                // position.
                viewHolder.setIsRecyclable(false);

                return viewHolder;

            }
        }

        switch (itemViewType) {
            case 10:
            case 20:
            case 40:
                return super.onCreateViewHolder(parent, itemViewType);
            case ITEM_VIEW_TYPE_ITEM_AD:
                View nativeAdView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_facebooklike_native_ad, parent, false);
                return new NativeAdViewHolder(nativeAdView);
            default:
                if (itemViewType == 1) {
                    View mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.minimalist_gridview, parent, false);
                    return new AltPostViewHolder(mView);
                } else {
                    return super.onCreateViewHolder(parent, itemViewType);
                }
        }
    }

    private void openPost(View view, RecyclerView.ViewHolder holder) {
        try {
            // The position comes from the clicked view's layout position, not the one captured at
            // bind time, so it follows later inserts and moves.
            int position = postListContainer.getChildLayoutPosition(view);
            if (postList.isEmpty()) {
                return;
            }
            ((ItemsFragment) itemsFragment).openPost(postList.get(position),
                    ((AltPostViewHolder) holder).getPicture(), position);
            PreferencesManager.INSTANCE.edit()
                    .putLong("selectedItemId", postList.get(position).getShortID())
                    .putLong("selectedItemPosition", (long) position)
                    .apply();
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Distance and rate-app rows are delegated before the header check, so these models are
        // never treated as header rows.
        if (postList.get(position) instanceof DistanceItem || postList.get(position) instanceof RateAppItem) {
            super.onBindViewHolder(holder, position);
            return;
        }

        if (((ItemsFragment) itemsFragment).isToolbarHeaderEnabled() && viewType == 0) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
            return;
        }

        switch (viewType) {
            case 10:
            case 20:
            case 40:
                super.onBindViewHolder(holder, position);
                break;
            default:
                // Ad, type 2, sell-banner and type 30 rows get no post binding here; only the fade
                // check below runs for them.
                if (viewType != ITEM_VIEW_TYPE_ITEM_AD && viewType != 2 && viewType != ITEM_VIEW_TYPE_BANNER_SELL) {
                    if (viewType != 30) {
                        super.onBindViewHolder(holder, position);
                        final AltPostViewHolder postViewHolder = (AltPostViewHolder) holder;
                        setItemViewDimensions(postViewHolder, position);
                        // Registers the row for the peek-and-pop long-press preview at this
                        // position.
                        peekAndPop.addLongClickView(holder.itemView, position);
                        postViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Shared-element transition names exist only from API 21, so older
                                // devices skip it.
                                if (Build.VERSION.SDK_INT >= 21) {
                                    postViewHolder.getPicture().setTransitionName("MYTRANSITIONVIEW");
                                }

                                openPost(view, postViewHolder);
                            }
                        });

                        loadItemData(postViewHolder, position);

                    }
                }
        }

        // The size guard keeps the fade check from reading past the list for positions the
        // superclass may count beyond postList.
        if (postList.size() > position) {
            // The stored id defaults to 0 and is reset to 0 on a match, so the fade plays once per
            // opened post.
            if (postList.get(position).getShortID() == PreferencesManager.INSTANCE.read().getLong("selectedItemId", 0L)) {
                PreferencesManager.INSTANCE.edit().putLong("selectedItemId", 0L)
                        .putInt("selectedItemPosition", -1)
                        .apply();

                // Fades the returning row from transparent to opaque over 500 ms, linearly and
                // once.
                AlphaAnimation fadeIn = new AlphaAnimation(0.00f, 1.00f);

                fadeIn.setDuration(500);
                fadeIn.setInterpolator(new LinearInterpolator());
                fadeIn.setRepeatCount(0);
                fadeIn.setRepeatMode(Animation.REVERSE);

                holder.itemView.startAnimation(fadeIn);
            }
        }
    }

    private void setItemViewDimensions(AltPostViewHolder holder, int position) {
        // On a 1080-pixel-wide screen each cell is 1080 / 3 = 360 pixels wide.
        int width = DisplayUtils.getPixelsWidth(itemsFragment.getActivity()) / getColumnsCount();
        int pictureHeight;
        StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        params.width = width;
        // The height uses the same clamped ratio rule as loadItemData, so the cell and its picture
        // share one size.
        pictureHeight = getPicDisplayHeightInPixels(postList.get(position), params.width);
        params.height = pictureHeight;

        holder.itemView.setLayoutParams(params);
    }

    protected void loadItemData(final AltPostViewHolder holder, int position) {

        Item post = postList.get(position);

        // Fallback image URL used when the post has no picture hashes.
        String url = "https://static.shop-cdn.example/img/post_nophoto2.png";
        if (holder.getPicture() != null) {
            List<String> files = post.getPicsHashes();
            if (!CollectionUtils.isEmpty(files)) {
                holder.getPicture().setVisibility(View.VISIBLE);
                // Only the first picture hash is shown in the grid.
                url = MiretraPicURLBuilder.staggeredListPic(files.get(0));
            }

            int width = DisplayUtils.getPixelsWidth(itemsFragment.getActivity()) / getColumnsCount();
            int pictureHeight = getPicDisplayHeightInPixels(post, width);

            GlideApp
                    .with(itemsFragment)
                    .load(url)
                    .placeholder(com.miretra.base.R.drawable.placeholder_light_gray)
                    .override(width, pictureHeight)
                    .priority(Priority.IMMEDIATE)
                    .into(holder.getPicture());
        }

        String title = post.getTitle();

        if (holder.getTitle() != null) {
            // A null or empty title hides the title view instead of showing an empty line.
            if (title == null || title.length() == 0) {
                holder.getTitle().setVisibility(View.GONE);
            } else {
                holder.getTitle().setText(title);
                holder.getTitle().setVisibility(View.VISIBLE);
            }
        }

        if (holder.getPrice() != null) {
            holder.getPrice().setText(post.getFormattedPriceNoNegotiable());
        }
        if (post.isNewItem()) {
            holder.getNewItemTag().setVisibility(View.VISIBLE);
        } else {
            holder.getNewItemTag().setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof AltPostViewHolder) {
            // Clearing the Glide request on recycle stops a slow load from painting an old picture
            // into the reused view.
            Glide.with(itemsFragment).clear(((AltPostViewHolder) holder).getPicture());
        }
    }

    private int getPicDisplayHeightInPixels(Item item, int width) {
        int endHeight;

        // With width 360: ratio 0.3 is clamped to 0.5 giving 720, ratio 2.0 is clamped to
        // 1.1764705 giving 306, and ratio 1.0 gives 360.
        if (item.getImageRatio() < (MAX_HEIGHT_RATIO)) {
            endHeight = (int) (width / MAX_HEIGHT_RATIO);
        } else if (item.getImageRatio() > (MIN_HEIGHT_RATIO)) {
            endHeight = (int) (width / MIN_HEIGHT_RATIO);
        } else {
            endHeight = (int) (width / item.getImageRatio());
        }

        return endHeight;
    }

    @Override
    @Nullable
    public int[] getPreloadSize(@NonNull Item item, int adapterPosition, int perItemSize) {
        // Uses the width cached at construction with the same clamped height rule.
        return new int[]{mViewWidth, getPicDisplayHeightInPixels(item, mViewWidth)};
    }

    @Override
    @NonNull
    public List<Item> getPreloadItems(int position) {
        // One preload entry per adapter position.
        return Collections.singletonList(postList.get(position));
    }

    @Override
    @Nullable
    public RequestBuilder<?> getPreloadRequestBuilder(@NonNull Item item) {
        // Same URL rule as loadItemData, but preloads run at HIGH priority, below the IMMEDIATE
        // priority of rows being bound.
        String url = "https://static.shop-cdn.example/img/post_nophoto2.png";

            List<String> files = item.getPicsHashes();
            if (!CollectionUtils.isEmpty(files)) {
                url = MiretraPicURLBuilder.staggeredListPic(files.get(0));
            }

            int width = DisplayUtils.getPixelsWidth(itemsFragment.getActivity()) / getColumnsCount();
            int pictureHeight = getPicDisplayHeightInPixels(item, width);

            return GlideApp
                    .with(itemsFragment)
                    .load(url)
                    .placeholder(com.miretra.base.R.drawable.placeholder_light_gray)
                    .override(width, pictureHeight)
                    .priority(Priority.HIGH);

    }


    /**
     * Number of items per row.
     */
    @Override
    protected int getColumnsCount() {
        // Every width division in this adapter, cells and preloads alike, uses this count.
        return 3;
    }
}
