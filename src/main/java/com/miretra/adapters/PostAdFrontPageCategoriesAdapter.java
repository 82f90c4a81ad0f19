/*
 * Lists the top-level categories offered when posting an ad, in a RecyclerView. Each row shows the
 * category name and, for a fixed set of category IDs, a small icon. Tapping a row records in
 * preferences that the user entered the posting flow and passes the category's ID to the owning
 * PostAdStage0Fragment, which handles what follows.
 */
package com.miretra.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.fragments.PostAdStage0Fragment;
import com.miretra.models.Taxonomy;
import com.miretra.post.R;
import com.miretra.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

public class PostAdFrontPageCategoriesAdapter extends RecyclerView.Adapter<PostAdFrontPageCategoriesAdapter.TaxonomyHolder> {
    /**
     * Provides the context for the icon drawables and receives the selected category ID.
     */
    private PostAdStage0Fragment fragment;
    private List<Taxonomy> taxonomies;

    public PostAdFrontPageCategoriesAdapter(PostAdStage0Fragment fragment, List<Taxonomy> taxonomies) {
        this.fragment = fragment;
        // Copied, so later changes to the caller's list don't alter what this adapter shows or
        // indexes.
        this.taxonomies = new ArrayList<Taxonomy>(taxonomies);
    }

    @NonNull
    @Override
    public TaxonomyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached; RecyclerView attaches
        // the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_postad_front_page_categories, parent, false);
        return new TaxonomyHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final TaxonomyHolder holder, int position) {
        holder.categoryName.setText(taxonomies.get(position).getNameString());

        // Each listed ID picks its own drawable and sets the icon visible, since a holder recycled
        // from an icon-less row would otherwise stay hidden.
        switch (taxonomies.get(position).getID()){
            case 996: //Fashion
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_fashion));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 997: //Jobs
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_jobs));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 998: //Services
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_services));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 1004: //Community
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_community));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 391: //Business
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_business));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 2: //Cars
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_cars));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 4: //Housing
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_housing));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 35: //Art
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_art));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 30: //Music
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_music));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 24: //Pets
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_pets));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 23: //Home
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_home));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 27: //Babies
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_babies));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 33: //Sport
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_sports));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 338: //Electronics
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_electronics));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            // Any other ID hides the icon instead of leaving a recycled holder's previous drawable
            // on screen.
            default:
                holder.categoryImage.setVisibility(View.GONE);
        }

        // A new listener is set on each bind, replacing the one left from the holder's previous
        // item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply updates the in-memory value at once and writes to disk in the background,
                // so the flag is already set when the fragment reacts.
                PreferencesManager.INSTANCE.edit().putBoolean("enteredPostFlow", true).apply();
                // Uses the holder's adapter position at tap time rather than the position captured
                // at bind time, so the ID matches the row as it now stands.
                fragment.onCategorySelected(taxonomies.get(holder.getAdapterPosition()).getID());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count is fixed by the copy made in the constructor; nothing here adds or removes
        // categories.
        return taxonomies.size();
    }

    /**
     * Non-static, so each holder keeps a reference to the adapter; the two views are found once
     * per holder and reused across binds.
     */
    public class TaxonomyHolder extends RecyclerView.ViewHolder {
        private TextView categoryName;
        private ImageView categoryImage;

        public TaxonomyHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.category_name);
            categoryImage = itemView.findViewById(R.id.category_image);
        }
    }
}
