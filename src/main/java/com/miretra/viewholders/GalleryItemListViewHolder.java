/*
 * Caches a row built around a SearchListItemGalleryViewPager. It holds the pager, its frame, the
 * left and right photo areas and an image-position text. It also holds the item's texts, the chat,
 * call and like controls with their container, an overflow button and a tag view. Every lookup
 * runs once in the constructor, and the getters return the cached references.
 */
package com.miretra.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.home.R;
import com.miretra.views.SearchListItemGalleryViewPager;

public class GalleryItemListViewHolder extends RecyclerView.ViewHolder {

    private TextView title;
    private TextView price;
	private TextView description;
    private TextView location;
    private TextView verticals;
    private TextView date;
	private TextView imagePosition;
    private SearchListItemGalleryViewPager gallery;
	private View galleryFrame;
	private View rightPhotoSide;
	private View leftPhotoSide;
	private View buttonsContainer;
	private View chat;
	private View call;
	private View like;
	private ImageView likeIcon;
    private View overflowMenuButton;
    /**
     * Final, unlike the other fields, so this reference cannot be swapped after construction.
     */
    private final View newItemTag;


    public GalleryItemListViewHolder(View v) {
        super(v);

        this.title = (TextView) v.findViewById(R.id.item_title);
        this.price = (TextView) v.findViewById(R.id.item_price);
        this.location = (TextView) v.findViewById(R.id.item_location);
		this.imagePosition = (TextView) v.findViewById(R.id.image_position);
        this.description = (TextView) v.findViewById(R.id.item_description);
        this.date = (TextView) v.findViewById(R.id.item_date);
        // The cast targets the app's own pager subclass. The layout must declare that exact class,
        // or this line throws ClassCastException when the holder is built.
        this.gallery = (SearchListItemGalleryViewPager) v.findViewById(R.id.item_photo_gallery);
        this.galleryFrame = v.findViewById(R.id.item_photo_gallery_frame);
		// The left and right photo areas are kept as plain Views, so the getters expose only
		// generic View members such as click listeners and visibility.
		this.leftPhotoSide = v.findViewById(R.id.displayad_left_photo_area);
		this.rightPhotoSide = v.findViewById(R.id.displayad_right_photo_area);
        this.buttonsContainer = v.findViewById(R.id.buttons_container);
        this.chat = v.findViewById(R.id.btn_message);
        this.call = v.findViewById(R.id.btn_call);
        // The like control and its icon are separate lookups. getLike returns the container View,
        // and getLikeIcon returns the ImageView found by like_icon.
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

	public TextView getImagePosition() {
		return imagePosition;
	}

    public SearchListItemGalleryViewPager getGallery() {
        return gallery;
    }

	public View getGalleryFrame() {
		return galleryFrame;
	}

	public View getRightPhotoSide() {
		return rightPhotoSide;
	}

	public View getLeftPhotoSide() {
		return leftPhotoSide;
	}

	public View getButtonsContainer() {
        return buttonsContainer;
    }

    public View getChat() {
        return chat;
    }

    public View getCall() {
        return call;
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
