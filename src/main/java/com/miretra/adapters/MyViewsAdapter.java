/*
 * Feeds an AdapterView with rows built from a list of items. Each row shows the item's title,
 * formatted price, formatted view date and a thumbnail of its first picture, and tapping a row
 * opens DisplayAdActivity for that item. getView reuses recycled rows and resets each field on
 * every call. setList swaps the backing list and asks the widget to redraw.
 */
package com.miretra.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.Item;

import java.util.List;

@Deprecated
public class MyViewsAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held by reference, not copied; setList replaces it.
     */
    private List<Item> list;

    public MyViewsAdapter(Context c, List<Item> l) {
        context = c;
        list = l;
    }
    public int getCount() {
        return list.size();
    }
    public Item getItem(int position) {
        return list.get(position);
    }
    public long getItemId(int position) {
        // Row IDs come from the item's short ID rather than from the position.
        return list.get(position).getShortID();
    }
    public View getView(final int position, View convertView, ViewGroup parent) {

        // variable position is sent to this method as an argument
        View v = convertView;

        // A new row is inflated only when the widget has none to recycle; passing false leaves
        // attaching to the parent.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.myviews_row, parent, false);
        }

        Item temp = list.get(position);

        TextView item_new_price = (TextView) v.findViewById(R.id.item_new_price);
        TextView like_date = (TextView) v.findViewById(R.id.like_date);
        TextView item_old_price = (TextView) v.findViewById(R.id.item_old_price);
        ImageView item_picture = (ImageView) v.findViewById(R.id.item_picture);
        TextView item_title = (TextView) v.findViewById(R.id.item_title);
        View line_separator = v.findViewById(R.id.line_separator);

        item_title.setText(temp.getTitle());
        item_title.setVisibility(View.VISIBLE);

        line_separator.setVisibility(View.VISIBLE);

        item_old_price.setVisibility(View.GONE);

        item_new_price.setText(temp.getFormattedPrice());
        like_date.setText(temp.getFormattedViewDate());

        // Clearing first keeps a recycled row from showing the previous item's picture while Glide
        // loads, or at all when this item has no pictures.
        item_picture.setImageResource(android.R.color.transparent);
        List<String> picList = temp.getPicsHashes();
        if (!CollectionUtils.isEmpty(picList)) {
            String fullText = MiretraPicURLBuilder.genericThumbnail( picList.get(0));
            Glide.with(context).load(fullText).into(item_picture);
        }

        // The listener reads list at click time, so after setList it looks up this position in the
        // new list.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DisplayAdActivity.class);
                intent.putExtra("postId", list.get(position).getLongID());
                // NEW_TASK lets a non-Activity context start the activity; CLEAR_TOP with
                // SINGLE_TOP reuses a DisplayAdActivity instance already in the task instead of
                // stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            }
        });

        return v;
    }

    public void setList(List<Item> listToSet) {
        list = listToSet;
        notifyDataSetChanged();
    }
}
