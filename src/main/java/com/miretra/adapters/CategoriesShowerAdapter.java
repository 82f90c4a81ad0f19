/*
 * Fills a RecyclerView with previews of saved searches or categories, optionally led by a header
 * row. Each preview row shows a title, which is the query text or, when the text is empty, the
 * taxonomy name. It also shows an optional second line with the taxonomy name and a strip of up to
 * ten thumbnails. A click either opens the query in an embedded search fragment inside the host
 * fragment's search_frame, or, in an instant app, hands the choice to MainActivity.
 */
package com.miretra.adapters;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.algolia.search.saas.Query;
import com.bumptech.glide.Glide;
import com.google.android.instantapps.InstantApps;
import com.miretra.activities.MainActivity;
import com.miretra.fragments.AlgoliaSearchFragment;
import com.miretra.helpers.SearchStats;
import com.miretra.home.R;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.TaxonomiesManager;
import com.miretra.viewholders.CategoryPreviewViewHolder;

import java.util.List;

/**
 * List of category previews, optionally led by one row that holds all header views. Positions
 * index queries directly, but previewPictures is indexed by position minus the header row.
 */
public class CategoriesShowerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{

    public static final String PREF_ENABLE_HSCROLL = "enableHorizontalScroll";
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_QUERY = 1;
    private static final int HEADERS_CONTAINER_LAYOUT_RESOURCE = R.layout.headers_container_layout;

    /**
     * May hold a placeholder at index 0, added by the constructor, so it is indexed by raw adapter
     * position.
     */
    private List<Query> queries;
    private Fragment fragment;
    private List<List<String>> previewPictures;
    private List<View> headers;
    /**
     * One container, inflated once, that holds every header view and serves as the header row's
     * item view.
     */
    private LinearLayout headersContainerLayout;

    public CategoriesShowerAdapter(Fragment fragment, List<Query> queryList, List<List<String>> previewPictures,
                                   List<View> headers, RecyclerView recyclerView)
    {
        this.fragment = fragment;
        this.queries = queryList;
        this.previewPictures = previewPictures;
        this.headers = headers;
        if (headers != null)
        {
            // One placeholder for the header row is inserted at the front of the caller's list,
            // changing that list in place. This keeps queries aligned with adapter positions, and
            // getItemCount includes the header slot.
            // placeholder query for the single header row
            queries.add(0, new Query());
        }
        // Inflated against the RecyclerView only to get layout params (attach is false), then
        // narrowed to the LinearLayout with id headers_container_layout.
        this.headersContainerLayout = (LinearLayout) LayoutInflater.from(fragment.getActivity())
                .inflate(HEADERS_CONTAINER_LAYOUT_RESOURCE, recyclerView, false)
                .findViewById(R.id.headers_container_layout);
    }

    @Override
    public int getItemViewType(int position)
    {
        if (headers != null && position == 0)
            return VIEW_TYPE_HEADER;
        return VIEW_TYPE_QUERY;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        if (viewType == VIEW_TYPE_HEADER && headers != null)
        {
            // Each header is removed before it is added, so building the header holder again does
            // not add a view that already has this parent, which Android rejects with an
            // exception; the headers keep their list order.
            for (View view : headers)
            {
                headersContainerLayout.removeView(view);
                headersContainerLayout.addView(view);
            }
            return new RecyclerView.ViewHolder(headersContainerLayout)
            {
            };
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(com.miretra.base.R.layout.category_preview_layout, parent, false);
        return new CategoryPreviewViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position)
    {

        if (getItemViewType(position) == VIEW_TYPE_HEADER)
            return;

        // For example, with headers, position 3 reads previewPictures entry 2 but queries entry 3.
        final int headerCount = headers != null ? 1 : 0;
        final List<String> picturesHashes = previewPictures.get(position - headerCount);
        // A row whose picture list is missing or has fewer than three entries is hidden instead of
        // being shown in part.
        if (picturesHashes == null || picturesHashes.size() < 3)
        {
            ((CategoryPreviewViewHolder) holder).hideLayout();
            return;
        }
        CategoryPreviewViewHolder holderItem = (CategoryPreviewViewHolder) holder;

        holderItem.unhideLayout();
        // Cleared first because holders are recycled, and only a query whose taxonomy id is above
        // 1 sets it again below.
        holderItem.getTitle2().setText("");
        final boolean isTxonomy;
        // A query with no text counts as a plain category: it is titled by its taxonomy name and
        // flagged, so that in an instant app a click opens the category by id rather than the
        // query.
        if (TextUtils.isEmpty(queries.get(position).getQuery()))
        {
            String name = TaxonomiesManager.getInstance().findTaxonomy(SearchStats.getTaxonomyId(queries.get(position))).getNameString();
            holderItem.getTitle().setText(name);
            isTxonomy = true;
        }
        else
        {
            isTxonomy = false;
            holderItem.getTitle().setText(queries.get(position).getQuery());
            int taxonomyId = SearchStats.getTaxonomyId(queries.get(position));
            if (taxonomyId > 1)
            {
                String name = TaxonomiesManager.getInstance().findTaxonomy(taxonomyId).getNameString();
                holderItem.getTitle2().setText(name);
            }
        }

        fillPicturesStrip(picturesHashes, holderItem);

        // Read once and captured so the click listener keeps the query bound to this row.
        final Query query = queries.get(position);

        holderItem.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                browse(query, isTxonomy);
            }
        });

    }

    /**
     * Outside an instant app, puts an AlgoliaSearchFragment for the query into the host fragment's
     * search_frame container, with header and tabs off, and makes that container visible; inside
     * an instant app, passes a taxonomy id or the query to MainActivity.
     */
    private void browse(Query query, boolean isTaxonomy)
    {
        if (!InstantApps.isInstantApp(fragment.getActivity()))
        {
            AlgoliaSearchFragment searchFragment = new AlgoliaSearchFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("header_enabled", false);
            bundle.putBoolean("tabs_enabled", false);
            searchFragment.setArguments(bundle);
            searchFragment.setExternalQuery(query);
            fragment.getChildFragmentManager().beginTransaction()
                    .replace(R.id.search_frame, searchFragment).commit();
            fragment.getView().findViewById(R.id.search_frame).setVisibility(View.VISIBLE);
        }
        else
        {

            if (isTaxonomy)
            {
                SearchStats.getTaxonomyId(query);
                onCategorySelected(SearchStats.getTaxonomyId(query));
            }
            else
            {
                onQuerySelected(query);
            }
        }
    }


    /**
     * Shows the empty view when there are no hashes. Otherwise it shows one thumbnail per hash,
     * loading each with Glide tied to the fragment's lifecycle, and hides the remaining thumbnails
     * up to the tenth; for example, 4 hashes show thumbs 0 to 3 and hide 4 to 9.
     */
    private void fillPicturesStrip(List<String> picturesHashes, CategoryPreviewViewHolder holder)
    {
        try
        {
            if (picturesHashes == null || picturesHashes.isEmpty())
            {
                holder.getEmptyView().setVisibility(View.VISIBLE);
                holder.getImagesStrip().setVisibility(View.GONE);
                holder.getArrow().setVisibility(View.GONE);
                return;
            }
            else
            {
                holder.getEmptyView().setVisibility(View.GONE);
                holder.getImagesStrip().setVisibility(View.VISIBLE);
                holder.getArrow().setVisibility(View.VISIBLE);
            }


            int count = 0;
            while (count < picturesHashes.size())
            {
                holder.getThumbs().get(count).setVisibility(View.VISIBLE);

                Glide.with(fragment)
                        .load(picturesHashes.get(count))
                        .into(holder.getThumbs().get(count));
                count++;
            }
            // A recycled holder may have shown more thumbnails before, so every slot past the last
            // hash is hidden explicitly.
            while (count < 10)
            {
                holder.getThumbs().get(count).setVisibility(View.GONE);
                count++;
            }
        }
        catch (ArrayIndexOutOfBoundsException exception)
        {
            exception.printStackTrace();
            // On an array index error the stored "previewPics" preference is overwritten with an
            // empty JSON object.
            PreferencesManager.INSTANCE.edit().putString("previewPics", "{}").apply();
        }

    }

    @Override
    public int getItemCount()
    {
        // Includes the header placeholder, so with headers the count is one more than the number
        // of preview rows.
        return queries.size();
    }

    /**
     * This and the two methods below cast the host activity to MainActivity, so the fragment must
     * be attached to a MainActivity or the cast throws.
     */
    private void onCategorySelected(int taskTaxonomyId)
    {
        ((MainActivity) fragment.getActivity()).onCategorySelected(taskTaxonomyId);
    }

    private void onQuerySelected(Query query)
    {
        ((MainActivity) fragment.getActivity()).onQuerySelected(query);
    }

    private void openSocialSearchActivity()
    {
        ((MainActivity) fragment.getActivity()).startSocialSearchActivity();
    }

}
