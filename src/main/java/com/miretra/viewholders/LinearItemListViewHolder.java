/*
 * Caches a list row's title, price, description, picture-count, location and date texts, and its
 * picture. It also holds the chat, call and like controls with their container and divider, an
 * overflow button and a tag view. All lookups run once in the constructor, and the getters return
 * the same references, so adapter binding does no further tree searches.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;

public class LinearItemListViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView price;
	private TextView description;
    private TextView picsCount;
    private TextView location;
    private TextView date;
    private ImageView picture;
	private View buttonsContainer;
	private View chat;
	private View call;
	private View vDivider1;
	private View like;
	private ImageView likeIcon;
    private View overflowMenuButton;
    /**
     * Final, unlike the other fields, so the tag reference is fixed once the constructor runs.
     */
    private final View newItemTag;


    public LinearItemListViewHolder(View v) {
        super(v);

        this.title = (TextView) v.findViewById(R.id.item_title);
        this.price = (TextView) v.findViewById(R.id.item_price);
        this.location = (TextView) v.findViewById(R.id.item_location);
        this.description = (TextView) v.findViewById(R.id.item_description);
        // A TextView, so a count must be converted to text before it is set, because passing an
        // int to setText is read as a string resource id.
        this.picsCount = (TextView) v.findViewById(R.id.item_pic_count);
        this.date = (TextView) v.findViewById(R.id.item_date);
        this.picture = (ImageView) v.findViewById(R.id.item_image);
		this.buttonsContainer = v.findViewById(R.id.buttons_container);
		this.chat = v.findViewById(R.id.btn_message);
		this.vDivider1 = v.findViewById(R.id.v_divider1);
		this.call = v.findViewById(R.id.btn_call);
		// like is the container View and likeIcon the ImageView found by like_icon, so getLike and
		// getLikeIcon return different views.
		this.like = v.findViewById(R.id.btn_like);
		this.likeIcon = (ImageView) v.findViewById(R.id.like_icon);
        this.overflowMenuButton = v.findViewById(R.id.btn_menu);
        this.newItemTag = v.findViewById(R.id.newitem_tag);
    }


    public TextView getTitle() {
        return title;
    }

    public TextView getPrice() {
        return price;
    }

    public TextView getLocation() {
        return location;
    }

    public TextView getDescription() {
        return description;
    }

    public TextView getPicsCount() {
        return picsCount;
    }

    public ImageView getPicture() {
        return picture;
    }

	public View getButtonsContainer() {
		return buttonsContainer;
	}

	public View getCall() {
		return call;
	}

	public View getvDivider1() {
		return vDivider1;
	}

	public View getChat() {
		return chat;
	}

	public View getLike() {
		return like;
	}

	public ImageView getLikeIcon() {
		return likeIcon;
	}

	public TextView getDate() {
        return date;
    }

    public View getOverflowMenuButton() {
        return overflowMenuButton;
    }

    public View getNewItemTag() {
        return newItemTag;
    }
}
