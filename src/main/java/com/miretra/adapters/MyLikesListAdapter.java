/*
 * Lists the user's likes, one row each, with title, date, thumbnail and price, and lets rows be
 * selected and deleted. Long-pressing a row toggles its checked flag and adjusts checkedCount,
 * which starts or finishes a support ActionMode whose title shows that count. While any row is
 * checked, a tap toggles selection instead of opening the ad. The delete button removes the like
 * from the list at once and then sends a DELETE request, whose error listener puts the like back.
 * The list passed in is kept and changed in place, and getLikes returns that same instance.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.R;
import com.miretra.activities.DisplayAdActivity;
import com.miretra.events.MyLikesUpdateEvent;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.Like;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.viewholders.LikedItemViewHolder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyLikesListAdapter extends RecyclerView.Adapter<LikedItemViewHolder> {

	private static final String TAG = "MyLikesList";
	private static final StrikethroughSpan STRIKE_THROUGH_SPAN = new StrikethroughSpan();
	private Activity activity;
	private List<Like> mLikes;
	/**
	 * Number of checked likes, kept in step with the flags on the Like objects; zero means a tap
	 * opens the ad.
	 */
	private int checkedCount = 0;
	private ActionMode actionMode;
	/**
	 * Guards against starting a second action mode while one is already shown.
	 */
	private boolean isActionModeShowing = false;

	public MyLikesListAdapter(Activity activity, List<Like> likes) {
		this.activity = activity;
		mLikes = likes;
	}

	@NonNull
	@Override
	public LikedItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.myviews_row, parent, false);
		return new LikedItemViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(@NonNull LikedItemViewHolder holder, int position) {
		Like like = mLikes.get(position);
		holder.getItemTitle().setText(like.getItem().getTitle());
		holder.getLikeDate().setText(like.getFormattedDate());
		// Old price, new price
		if (like.getCounteroffer() > 0 && like.getItem().hasOldPrice() &&
				like.getCounteroffer() < like.getItem().getOldPrice()) {
			// The offer price replaces the current one only when the counteroffer is positive, the
			// item has an old price and the offer is below it. With an old price of 100 and an
			// offer of 80, the row shows 80 beside a red, struck-out 100; an offer of 120 falls to
			// the else branch.
			holder.getPrice().setText(like.getFormattedOfferPrice());
			holder.getOldPrice().setText(like.getItem().getFormattedOldPrice(), TextView.BufferType.SPANNABLE);
			holder.getOldPrice().setTextColor(ContextCompat.getColor(this.activity, R.color.google_red));
			holder.getOldPrice().setVisibility(View.VISIBLE);
			Spannable priceText = (Spannable) holder.getOldPrice().getText();
			priceText.setSpan(STRIKE_THROUGH_SPAN, 0,
					like.getItem().getFormattedOldPrice().length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			// Rows are recycled, so the old-price view is hidden and emptied whenever the offer
			// case does not apply.
			holder.getOldPrice().setVisibility(View.GONE);
			holder.getOldPrice().setText("");
			holder.getPrice().setText(like.getItem().getFormattedPrice());
		}

		List<String> hashes = like.getItem().getPicsHashes();
		if (!CollectionUtils.isEmpty(hashes)) {
			String imageURL = MiretraPicURLBuilder.genericThumbnail(
					hashes.get(0));
			Glide.with(activity).load(imageURL)
					.placeholder(R.drawable.placeholder_light_gray)
					.into(holder.getItemPicture());
		} else {
			// Clearing cancels any load still pending for a reused row before the placeholder is
			// set, so an earlier picture cannot land here.
			Glide.with(activity).clear(holder.getItemPicture());
			holder.getItemPicture().setImageResource(R.drawable.placeholder_light_gray);
		}
		// The position is stored as a string tag. The long-press listener finds the like by the
		// row's current adapter position instead.
		holder.itemView.setTag(String.valueOf(position));
		// The background follows the checked flag so that recycled rows show the right selection.
		if (mLikes.get(position).isChecked()) {
			holder.itemView.setBackgroundColor(Color.LTGRAY);
		} else {
			holder.itemView.setBackgroundColor(Color.WHITE);
		}

		setListeners(holder, like);
	}

	@Override
	public int getItemCount() {
		return mLikes.size();
	}

	private void setListeners(final LikedItemViewHolder holder, final Like like) {
		// Both listeners are set on every bind because the like and holder they capture change
		// when a row is reused.
		holder.itemView.setOnLongClickListener(getLongClickListener());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing checked, a tap opens the ad by item ID; otherwise it goes through
				// the long-press listener and toggles this row's selection.
				if (checkedCount == 0) {
					Intent intent = new Intent(activity, DisplayAdActivity.class);
					intent.putExtra("postId", like.getItem().getId());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					activity.startActivity(intent);
				} else {
					getLongClickListener().onLongClick(v);
				}
			}
		});

		holder.getBtnDelete().findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taken before the removal is notified, after which the holder has no adapter position
				int position = holder.getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				// The like is removed before the server is asked; the error listener reinserts it
				// at this position if the request fails.
				mLikes.remove(position);
				notifyItemRemoved(position);
				// A MyLikesUpdateEvent is posted only when the last like is gone, and it carries
				// the now-empty list.
				if (CollectionUtils.isEmpty(mLikes)) {
					EventBus.getDefault().post(new MyLikesUpdateEvent(mLikes));
				}
				finishActionMode();

				new RequestBuilder(Request.Method.DELETE,
						ApiUrls.INSTANCE.getDeleteLikeUrl(like.getId()),
						new LikeDeletionResponseListener(like.getId(), MyLikesListAdapter.this),
						new LikeDeletionErrorListener(MyLikesListAdapter.this, like, position))
						.enqueue();
			}
		});
	}

	private View.OnLongClickListener getLongClickListener() {
		return new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Uses the row's current adapter position, which stays right after removals.
				int position = ((RecyclerView) v.getParent()).getChildAdapterPosition(v);
				if (position == RecyclerView.NO_POSITION) {
					return true;
				}
				Like like = mLikes.get(position);
				like.setChecked(!like.isChecked());
				if (like.isChecked()) {
					v.setBackgroundColor(ContextCompat.getColor(activity, R.color.even_lighter_gray));
				} else {
					v.setBackgroundColor(Color.WHITE);
				}

				// The count is updated from the new flag before setActionMode reads it.
				setCount(like);
				setActionMode();

				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		};
	}

	/**
	 * Increments for a newly checked like and decrements for an unchecked one, never going below
	 * zero.
	 */
	private void setCount(Like like) {
		if (like.isChecked()) {
			checkedCount++;
		} else if (checkedCount != 0) {
			checkedCount -= 1;
		}
	}

	/**
	 * Starts the action mode on the first checked row and reuses it after that; at zero it
	 * finishes it. The title is the count wrapped in white font markup, so 3 checked rows show 3.
	 */
	private void setActionMode() {
		if (checkedCount > 0) {
			if (!isActionModeShowing) {
				actionMode = ((AppCompatActivity) activity).startSupportActionMode(new LikesSelectionActionMode(activity, this));
				isActionModeShowing = true;
			}
		} else {
			finishActionMode();
		}

		if (actionMode != null) {
			actionMode.setTitle(Html.fromHtml("<font color='#FFFFFF'> " + String.valueOf(checkedCount) + " </font>"));
		}
	}

	/**
	 * Finishes the current action mode and clears the showing flag, so the next checked row starts
	 * a new one.
	 */
	public void finishActionMode() {
		if (actionMode != null) {
			actionMode.finish();
			isActionModeShowing = false;
		}
	}

	/**
	 * Clears every checked flag and the count, then rebinds all rows so their backgrounds turn
	 * white; it does not finish the action mode itself.
	 */
	public void resetMessagesSelectionState() {
		checkedCount = 0;
		isActionModeShowing = false;
		for (Like like : mLikes) {
			like.setChecked(false);
		}
		notifyDataSetChanged();
	}

	public List<Like> getLikes() {
		return mLikes;
	}

	/**
	 * Static, with an explicit adapter reference; on success it logs the deleted ID and refreshes
	 * every row.
	 */
	private static class LikeDeletionResponseListener implements Response.Listener<JSONObject> {

		private MyLikesListAdapter adapter;
		private String likeId;

		LikeDeletionResponseListener(String likeId, MyLikesListAdapter adapter) {
			this.likeId = likeId;
			this.adapter = adapter;
		}

		@Override
		public void onResponse(JSONObject response) {
			Log.d(TAG, "Se borró el like " + likeId);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Puts a like back after its DELETE request fails, and shows a toast.
	 */
	private static class LikeDeletionErrorListener implements Response.ErrorListener {
		private MyLikesListAdapter likesAdapter;
		private Like unsuccesfullyRemovedLike;
		private int position;

		LikeDeletionErrorListener(MyLikesListAdapter likesAdapter, Like unsuccesfullyRemovedLike, int position) {
			this.likesAdapter = likesAdapter;
			this.unsuccesfullyRemovedLike = unsuccesfullyRemovedLike;
			this.position = position;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			VolleyLog.d(TAG, "Error: " + error.getMessage());
			Log.e(TAG, "No se pudo borrar el like " + unsuccesfullyRemovedLike.getId());
			// The list may have shrunk since the removal. If the saved position is now past the
			// end, add throws and the like is appended instead: a like removed at index 5 from a
			// list now holding 3 goes to index 3, and that index is the one notifyItemInserted
			// reports.
			try {
				likesAdapter.mLikes.add(position, unsuccesfullyRemovedLike);
			} catch (IndexOutOfBoundsException ex) {
				position = likesAdapter.mLikes.size();
				likesAdapter.mLikes.add(unsuccesfullyRemovedLike);
			}
			likesAdapter.notifyItemInserted(position);
			Toast.makeText(likesAdapter.activity, R.string.MXL08L, Toast.LENGTH_SHORT).show();
		}
	}
}
