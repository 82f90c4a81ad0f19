/*
 * Shows the user's likes as one RecyclerView list split into two sections: likes with an offer
 * (non-zero type) come first, under their own header row, and likes without one follow under a
 * second header; a single placeholder row stands in when both are empty. The constructor splits
 * the likes into two lists and measures the screen once. getItemCount, getItemViewType and
 * getNoOfferOffset then map each adapter position to a header, a section and an index inside it,
 * and onBindViewHolder must use that same mapping. Caller-supplied header views go into whichever
 * header row comes first, and tapping a like fetches its item before opening the ad screen.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.ApiItem;
import com.miretra.models.Like;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.viewholders.MyLikeViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

@Deprecated
public class MyLikesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
	 * onBindViewHolder.
	 */
	private static final int TYPE_LIKE_OFFER_HEADER = 0;
	private static final int TYPE_LIKE_OFFER = 1;
	private static final int TYPE_LIKE_NO_OFFER_HEADER = 2;
	private static final int TYPE_LIKE_NO_OFFER = 3;
	private static final int TYPE_NO_LIKES = 4;
	/**
	 * One span instance is reused for every struck-through price.
	 */
	private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
	private RecyclerView mRecycler;
	private List<Like> mLikesWithOffer = new ArrayList<>();
	private List<Like> mLikesNoOffer = new ArrayList<>();
	private List<View> mHeaderViews = new ArrayList<>();
	private Activity mActivity;
	/**
	 * One third of the screen width in pixels, used as the image width before a row has been laid
	 * out.
	 */
	private int mViewWidth;
	/**
	 * Red used for the struck-through item price in offer rows.
	 */
	private int mTextColor;

	public MyLikesAdapter(Activity activity, List<Like> likes, RecyclerView recyclerView, @Nullable List<View> headerViews) {
		mActivity = activity;
		mRecycler = recyclerView;
		mHeaderViews = headerViews;

		mTextColor = ContextCompat.getColor(mActivity, R.color.google_red);
		loadLikes(likes);
		loadWidth();
	}

	private void loadWidth() {
		Display display = mActivity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Example: a 1080-pixel-wide screen gives 360.
		mViewWidth = size.x / 3;
	}

	/**
	 * Appends to the lists already held without clearing them.
	 */
	protected void loadLikes(List<Like> likes) {
		for (Like like : likes) {
			// Likes whose type is non-zero go to the offer list, the rest to the no-offer list.
			if (like.getType() != 0) {
				mLikesWithOffer.add(like);
			} else {
				mLikesNoOffer.add(like);
			}
		}
	}

	/**
	 * Position layout with 2 offer likes and 3 others: 0 is the offer header, 1–2 are offers, 3 is
	 * the no-offer header and 4–6 are no-offer likes. With no offer likes, the no-offer header
	 * sits at 0 and its likes start at 1.
	 */
	@Override
	public int getItemViewType(int position) {
		if (mLikesWithOffer.isEmpty() && mLikesNoOffer.isEmpty()) {
			return TYPE_NO_LIKES;
		}

		if (position == 0 && mLikesWithOffer.size() > 0) {
			return TYPE_LIKE_OFFER_HEADER;
		}

		// With offers present, positions 1 through the offer count are offer rows, because
		// position 0 was taken by the header above.
		if (position <= mLikesWithOffer.size() && mLikesWithOffer.size() > 0) {
			return TYPE_LIKE_OFFER;
		}

		// The no-offer header sits just before the first no-offer like, at offset - 1.
		if (position == getNoOfferOffset() - 1) {
			return TYPE_LIKE_NO_OFFER_HEADER;
		}

		return TYPE_LIKE_NO_OFFER;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		RecyclerView.ViewHolder viewHolder = null;
		ViewGroup headerContainer;
		switch (viewType) {
			case TYPE_LIKE_NO_OFFER:
			case TYPE_LIKE_OFFER:
				View itemView = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.myviews_row, parent, false);
				viewHolder = new MyLikeViewHolder(itemView);
				break;
			// Every header type inflates the same layout; they differ only in which one receives
			// the supplied header views.
			case TYPE_LIKE_OFFER_HEADER:
				LayoutInflater headerInflater = LayoutInflater.from(mActivity);
				View layoutHeader = headerInflater.inflate(R.layout.header_my_likes, mRecycler, false);
				headerContainer = layoutHeader.findViewById(R.id.header_my_likes);

				// The supplied header views go into the first header row only: this one when offer
				// likes exist, the no-offer header otherwise, or the placeholder row when there
				// are no likes. Each view is removed from this container and reinserted at index
				// 0, so for a list [A, B] the container ends with B above A.
				if (!mLikesWithOffer.isEmpty() && mHeaderViews != null) {
					for (View mHeaderView : mHeaderViews) {
						headerContainer.removeView(mHeaderView);
						headerContainer.addView(mHeaderView, 0);
					}
				}

				// Header rows need no binding of their own, so an anonymous plain ViewHolder wraps
				// the container.
				viewHolder = new RecyclerView.ViewHolder(headerContainer) {};
				break;
			case TYPE_LIKE_NO_OFFER_HEADER:
				View noOfferHeaderView = LayoutInflater.from(mActivity).inflate(R.layout.header_my_likes, mRecycler, false);
				headerContainer = noOfferHeaderView.findViewById(R.id.header_my_likes);
				if (mLikesWithOffer.isEmpty() && mHeaderViews != null) {
					for (View mHeaderView : mHeaderViews) {
						headerContainer.removeView(mHeaderView);
						headerContainer.addView(mHeaderView, 0);
					}
				}
				viewHolder = new RecyclerView.ViewHolder(headerContainer) {};
				break;
			case TYPE_NO_LIKES:
				LayoutInflater noLikesHeaderInflater = LayoutInflater.from(mActivity);
				View noLikesHeaderView = noLikesHeaderInflater.inflate(R.layout.header_my_likes, mRecycler, false);
				headerContainer = noLikesHeaderView.findViewById(R.id.header_my_likes);
				if (mHeaderViews != null) {
					for (View mHeaderView : mHeaderViews) {
						headerContainer.removeView(mHeaderView);
						headerContainer.addView(mHeaderView, 0);
					}
				}
				viewHolder = new RecyclerView.ViewHolder(headerContainer) {};
				break;
		}

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		if (this.getItemViewType(position) != TYPE_LIKE_OFFER_HEADER) {

		}

		// Only header layouts contain this text view; it is hidden on every bind so that a reused
		// header row never keeps the empty-list message.
		TextView message = (TextView) viewHolder.itemView.findViewById(R.id.header_my_likes_text);
		if (message != null) {
			message.setVisibility(View.GONE);
		}
		switch (this.getItemViewType(position)) {
			case TYPE_LIKE_OFFER:
				// Minus one for the offer header at position 0.
				bindOffer((MyLikeViewHolder) viewHolder, mLikesWithOffer.get(position - 1));
				break;
			case TYPE_LIKE_NO_OFFER:
				// getNoOfferOffset is the position of the first no-offer like, so the subtraction
				// gives its index in mLikesNoOffer.
				bindNoOffer((MyLikeViewHolder) viewHolder, mLikesNoOffer.get(position - getNoOfferOffset()));
				break;
			case TYPE_NO_LIKES:
				message.setVisibility(View.VISIBLE);
				final BaseApplication app = (BaseApplication)
						mActivity.getApplication();
				// The empty-list message depends on whether the login manager reports a signed-in
				// user.
				if (!app.getLoginManager().isUserLogged()) {
					message.setText(R.string.MENXCX);
				} else {
					message.setText(R.string.MQD56V);
				}
		}
	}

	/**
	 * Position of the first no-offer like: the offer count plus two (the offer header and the
	 * no-offer header) when offers exist, otherwise 1. Example: 2 offers give 4.
	 */
	private int getNoOfferOffset() {
		return mLikesWithOffer.size() > 0 ? mLikesWithOffer.size() + 2 : 1;
	}

	/**
	 * Offer rows show the offer price, the title, and the item's own price in red with a
	 * strike-through over its whole text.
	 */
	private void bindOffer(MyLikeViewHolder itemHolder, Like like) {
		List<String> hashes = like.getItem().getPicsHashes();
		if (!CollectionUtils.isEmpty(hashes)) {
			String imageURL = MiretraPicURLBuilder.genericThumbnail(
					hashes.get(0));
			Glide.with(mActivity).load(imageURL)
					.placeholder(R.drawable.placeholder_light_gray)
					.into(itemHolder.getImageView());
		}

		itemHolder.getSeparator().setVisibility(View.VISIBLE);

		itemHolder.getPriceOffer().setVisibility(View.VISIBLE);
		itemHolder.getPriceOffer().setText(like.getFormattedOfferPrice());

		itemHolder.getTitle().setVisibility(View.VISIBLE);
		itemHolder.getTitle().setText(like.getItem().getTitle());

		itemHolder.getPrice().setText(like.getItem().getFormattedPrice(), TextView.BufferType.SPANNABLE);
		itemHolder.getPrice().setTextColor(mTextColor);
		// The text was set with BufferType.SPANNABLE, so getText returns a Spannable that the span
		// can be attached to.
		Spannable priceText = (Spannable) itemHolder.getPrice().getText();
		priceText.setSpan(STRIKE_THROUGH_SPAN, 0, like.getItem().getFormattedPrice().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		setMinHeight(itemHolder, like);
		bindListener(itemHolder, like);
	}

	/**
	 * Reserves image height before the picture loads. Once the view has a width, a ratio of
	 * exactly 1 gets a random 100–200 dp height, and any other ratio gets width / min(1.15,
	 * ratio): a 300-pixel width at ratio 1.5 gives 300 / 1.15 = 260. Before layout, the stored
	 * third of the screen width is used instead, so ratio 2 on a 1080-pixel screen gives 360 /
	 * 1.15 = 313, and ratio 1 simply gives 360.
	 */
	private void setMinHeight(MyLikeViewHolder itemHolder, Like like) {
		if (itemHolder.getImageView().getWidth() > 0) {
			if (like.getItem().getImageRatio() == 1) {
				itemHolder.getImageView().setMinimumHeight(getRandomViewHeightInDP());
			} else {
				itemHolder.getImageView().setMinimumHeight((int) (itemHolder.getImageView().getWidth() /
						Math.min(1.15, like.getItem().getImageRatio())));
			}
		} else {
			itemHolder.getImageView().setMinimumHeight((int) (mViewWidth /
					Math.min(1.15, like.getItem().getImageRatio())));
		}
	}

	private void bindListener(MyLikeViewHolder itemHolder, final Like like) {
		itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayPost(like);
			}
		});
	}

	/**
	 * Fetches the full item by its long ID and turns the JSON into an ApiItem with Gson. It then
	 * copies the like's counteroffer onto the item and opens DisplayAdActivity with it as the
	 * "postPreload" extra, so the ad screen opens only after a successful response.
	 */
	private void displayPost(final Like like) {
		new RequestBuilder(Request.Method.GET,
				ApiUrls.INSTANCE.getItemsUrl(like.getItem().getLongID()),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						ApiItem item = gson.fromJson(parser.parse(response.toString()),
								ApiItem.class);
						item.likeOffer = like.getCounteroffer();

						Intent intent = new Intent(mActivity, DisplayAdActivity.class);
						intent.putExtra("postPreload", item);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mActivity.startActivity(intent);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		}).enqueue();
	}

	/**
	 * No-offer rows show only the item price, in white, and hide the offer-price view.
	 */
	private void bindNoOffer(MyLikeViewHolder itemHolder, Like like) {
		List<String> hashes = like.getItem().getPicsHashes();
		if (!CollectionUtils.isEmpty(hashes)) {
			String imageURL = MiretraPicURLBuilder.genericThumbnail(
					hashes.get(0));
			Glide.with(mActivity).load(imageURL)
					.placeholder(R.drawable.placeholder_light_gray)
					.into(itemHolder.getImageView());
		}

		itemHolder.getPrice().setTextColor(ContextCompat.getColor(mActivity, R.color.white_color));
		itemHolder.getPrice().setText(like.getItem().getFormattedPrice());
		itemHolder.getPriceOffer().setVisibility(View.GONE);

		setMinHeight(itemHolder, like);
		bindListener(itemHolder, like);
	}

	/**
	 * Picks a height in pixels between 100 and 200 dp inclusive; the + 1 is needed because
	 * nextInt's bound is exclusive. Each call draws anew, so the same row can get a different
	 * height on each bind.
	 */
	private int getRandomViewHeightInDP() {
		int min = convertDpToPixel(100);
		int max = convertDpToPixel(200);
		int height = new Random().nextInt((max - min) + 1) + min;
		Log.d("LikesAdapter", "RndHeight: " + height);
		return height;
	}

	private int convertDpToPixel(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// densityDpi / 160 is the pixels-per-dp scale, so 100 dp at 480 dpi gives 300 pixels. The
		// metrics come from system resources rather than from the activity.
		return Math.round(dp * (displayMetrics.densityDpi / 160f));
	}

	/**
	 * Counts one header per non-empty section on top of the likes, and returns 1 for the
	 * placeholder row when both lists are empty. Example: 2 offers and 3 others give 7; 2 offers
	 * and no others give 3.
	 */
	@Override
	public int getItemCount() {
		if (mLikesWithOffer.isEmpty() && mLikesNoOffer.isEmpty()) {
			return 1;
		}
		int headers = !mLikesNoOffer.isEmpty() ? 1 : 0;
		headers = !mLikesWithOffer.isEmpty() ? headers + 1: headers;
		return mLikesWithOffer.size() + mLikesNoOffer.size() + headers;
	}
}
