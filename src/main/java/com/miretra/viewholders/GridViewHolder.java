/*
 * Caches a grid cell's title, price, description, location and date texts, its picture, the chat,
 * call and like controls, a divider, an overflow button and a tag view. All are found once in the
 * constructor and returned unchanged by the getters.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class GridViewHolder extends RecyclerView.ViewHolder {
    private TextView title;
    private TextView price;
    private TextView description;
    private TextView location;
    private TextView date;
    private ImageView picture;
    /**
     * Unlike the list holders, like is itself an ImageView rather than a container with a separate
     * icon, so getLike exposes image methods directly.
     */
    private ImageView like;
    private View chat;
    private View vDivider;
    private View overflowMenuButton;
    private View newItemTag;
    private View call;

    public GridViewHolder(View v) {
        super(v);

        // Each cast runs on the findViewById result. A missing id yields null, so a getter returns
        // null for any view absent from the inflated cell.
        this.title = (TextView) v.findViewById(R.id.item_title);
        this.price = (TextView) v.findViewById(R.id.item_price);
        this.description = (TextView) v.findViewById(R.id.item_description);
        this.location = (TextView) v.findViewById(R.id.item_location);
        this.date = (TextView) v.findViewById(R.id.item_date);
        this.picture = (ImageView) v.findViewById(R.id.item_image);
        this.chat = v.findViewById(R.id.btn_message);
        this.vDivider = v.findViewById(R.id.v_divider);
        this.call = v.findViewById(R.id.btn_call);
        this.like = (ImageView) v.findViewById(R.id.btn_like);
        this.overflowMenuButton = v.findViewById(R.id.btn_menu);
        this.newItemTag = v.findViewById(R.id.newitem_tag);
    }


    public TextView getTitle() {
        return title;
    }

    public TextView getPrice() {
        return price;
    }

    public TextView getDescription() {
        return description;
    }

    public TextView getLocation() {
        return location;
    }

    /**
     * Returns the view found by item_date. There is no separate getDate, so callers read the date
     * view through this name.
     */
    public TextView getRelativeTime() {
        return date;
    }

    public ImageView getPicture() {
        return picture;
    }

    public View getCall() {
        return call;
    }

    public View getvDivider() {
        return vDivider;
    }

    public View getChat() {
        return chat;
    }

    public ImageView getLike() {
        return like;
    }

    public View getOverflowMenuButton() {
        return overflowMenuButton;
    }

    public View getNewItemTag() {
        return newItemTag;
    }
}
