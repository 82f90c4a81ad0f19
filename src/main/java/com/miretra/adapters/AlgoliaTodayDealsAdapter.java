/*
 * Binds deal items by letting the staggered base adapter fill each row first. It then shows the
 * offer price next to the regular price, which is colored red and struck through.
 */
package com.miretra.adapters;

import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;
import com.miretra.fragments.AlgoliaItemsFragment;
import com.miretra.models.Item;
import com.miretra.viewholders.AltPostViewHolder;

import java.util.List;

public class AlgoliaTodayDealsAdapter extends StaggeredItemsAdapter {

    private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();

    public AlgoliaTodayDealsAdapter(AlgoliaItemsFragment itemsFragment, List<Item> postItems,
                                    RecyclerView recyclerView, @Nullable List<View> headersList) {
        super(itemsFragment, recyclerView, postItems, headersList);
    }

    @Override
    protected void loadItemData(AltPostViewHolder pvh, int i) {
        super.loadItemData(pvh, i);

        Item postItem = postList.get(i);
        pvh.getPriceOffer().setVisibility(View.VISIBLE);
        pvh.getPriceOffer().setText(postItem.getFormattedOfferPrice());
        // The SPANNABLE buffer type makes getText return a Spannable, which the cast below needs.
        // Visibility and color are set again on every bind because rows are reused.
        pvh.getPrice().setText(postItem.getFormattedPrice(), TextView.BufferType.SPANNABLE);
        pvh.getPrice().setVisibility(View.VISIBLE);
        pvh.getPrice().setTextColor(ContextCompat.getColor(itemsFragment.getActivity(), R.color.google_red));

        Spannable spannable = (Spannable) pvh.getPrice().getText();
        // The span runs from index 0 to the length of the formatted price, so it covers the whole
        // string, for example all six characters of 12.50 with a currency sign.
        spannable.setSpan(STRIKE_THROUGH_SPAN, 0, postItem.getFormattedPrice().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
