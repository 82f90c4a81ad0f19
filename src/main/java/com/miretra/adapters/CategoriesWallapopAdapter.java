/*
 * Shows one row per taxonomy with its name and, for fourteen specific taxonomy ids, an icon
 * drawable; any other id shows no icon. Tapping a row asks the owning HomeFragment to start a
 * search whose filters hold that taxonomy's id. The list is copied at construction, and the click
 * handler looks up the row by the holder's adapter position at the moment of the tap.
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

import com.miretra.fragments.HomeFragment;
import com.miretra.home.R;
import com.miretra.models.Taxonomy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoriesWallapopAdapter extends RecyclerView.Adapter<CategoriesWallapopAdapter.TaxonomyHolder> {

    /**
     * Supplies the context for loading drawables and receives the search request when a row is
     * tapped.
     */
    private HomeFragment fragment;
    private List<Taxonomy> taxonomies;


    public CategoriesWallapopAdapter(HomeFragment fragment, List<Taxonomy> taxonomies) {
        this.fragment = fragment;
        // A copy, so later changes to the caller's list do not alter what this adapter shows.
        this.taxonomies = new ArrayList<>(taxonomies);
    }

    @NonNull
    @Override
    public TaxonomyHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_categories_wallapop, viewGroup, false);
        return new TaxonomyHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TaxonomyHolder holder, int position) {
        holder.categoryName.setText(taxonomies.get(position).getNameString());
        // Each listed id sets its drawable and makes the image visible again, because a recycled
        // holder may still have it hidden by the default branch.
        switch (taxonomies.get(position).getID()){
            case 2:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_cars2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 4:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_housing2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 23:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_home2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 24:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_pets2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 27:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_babies2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 30:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_music2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 33:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_sports2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 35:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_collections2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 338:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_electronics2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 391:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_business2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 996:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_fashion2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 997:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_jobs2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 998:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_services2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            case 1004:
                holder.categoryImage.setImageDrawable(ContextCompat.getDrawable(fragment.getContext(), com.miretra.base.R.drawable.small_community2));
                holder.categoryImage.setVisibility(View.VISIBLE);
                break;
            // An id with no icon collapses the image, so the row shows no icon left over from a
            // previous binding.
            default:
                holder.categoryImage.setVisibility(View.GONE);
                break;
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> filters = new HashMap<>();
                // getAdapterPosition is read when the tap happens, not when the row was bound, so
                // a row that has moved since binding still sends its current taxonomy; the id is
                // stored as a decimal string under "taxonomyID".
                filters.put("taxonomyID", String.valueOf(taxonomies.get(holder.getAdapterPosition()).getID()));
                fragment.startSearch(filters, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per taxonomy in the copy made at construction.
        return taxonomies.size();
    }
    
    /**
     * Looks up the name and icon views once per inflated row, so binding does not search the
     * layout again.
     */
    public class TaxonomyHolder extends RecyclerView.ViewHolder {
        private TextView categoryName;
        private ImageView categoryImage;

        public TaxonomyHolder(View itemView) {
            super(itemView);
            this.categoryName = itemView.findViewById(R.id.category_name);
            this.categoryImage = itemView.findViewById(R.id.category_image);
        }
    }
}
