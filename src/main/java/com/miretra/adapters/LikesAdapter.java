/*
 * Shows likes, each tied to a user and an item, in a RecyclerView and lets several be selected for
 * deletion. Each row shows the liker's name and picture, a thumbnail of the item's first photo and
 * the like date, with a light gray background while checked. A long press toggles a like's check,
 * updates checkedCount and starts or ends a LikeSelectionActionMode. While anything is checked a
 * plain tap toggles as well; otherwise it opens PriceDropActivity for that like. The action mode
 * calls resetSelectionState when it ends, and the context must be a TrackedActivity.
 */
package com.miretra.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.R;
import com.miretra.activities.PriceDropActivity;
import com.miretra.activities.TrackedActivity;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.Like;
import com.miretra.models.User;
import com.miretra.utils.ColorGenerator;
import com.miretra.utils.LetterAvatar;
import com.miretra.viewholders.LikeViewHolder;

import java.util.List;

public class LikesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String PREF_USE_COUNTEROFFER_ACTIVITY = "counterOfferActivity";

    private List<Like> likes;
    private Context context;
    /**
     * The running action mode; the reference is kept after the mode ends, and only setActionMode
     * and finishActionMode use it.
     */
    private ActionMode mMode;
    /**
     * Guards against starting a second action mode while one is showing.
     */
    private boolean isActionModeShowing;
    /**
     * Number of checked likes, kept in step by setCount after each toggle; zero means a tap opens
     * the detail screen.
     */
    private int checkedCount = 0;
    /**
     * Two halves of a flip animation on ivFlip, wired up by setAnimListeners.
     */
    private Animation animation1, animation2;
    private ImageView ivFlip;

    public LikesAdapter(Context context, List<Like> likes) {
        this.context = context;
        this.likes = likes;
        animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle_message_icon);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle_message_icon);
        isActionModeShowing = false;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View likeView = layoutInflater.inflate(R.layout.like_item_view, viewGroup, false);
        return new LikeViewHolder(likeView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Like like = likes.get(position);
        LikeViewHolder likeHolder = (LikeViewHolder) holder;

        likeHolder.getUserName().setText(like.getUser().getName());
        List<String> picsHashes = like.getItem().getPicsHashes();
        // isEmpty treats a null list like an empty one; either way the image is cleared so a
        // recycled row does not show another item's photo.
        if(!CollectionUtils.isEmpty(picsHashes)) {
            String hash = picsHashes.get(0);
            String url = MiretraPicURLBuilder.genericThumbnail(hash);
            Glide.with(context)
                    .load(url)
                    .into(likeHolder.getItemPicture());
        } else {
            Glide.with(context).clear(likeHolder.getItemPicture());
        }

        if(likes.get(position).isChecked())
            likeHolder.itemView.setBackgroundColor(Color.LTGRAY);
        else
            likeHolder.itemView.setBackgroundColor(Color.WHITE);

        like.getUser().loadUserImage(likeHolder.getUserPicture());

        likeHolder.getLikeDate().setReferenceTime(like.getDate());
        // The position, stored as text such as "3", lets the long-click handler find the like
        // without capturing it.
        likeHolder.itemView.setTag("" + position);
        likeHolder.itemView.setOnLongClickListener(getLongClickListener(likeHolder.getUserPicture()));
        likeHolder.itemView.setOnClickListener(getClickListener(likeHolder.getUserPicture(), like));
    }

    @Override
    public int getItemCount() {
        return likes.size();
    }

    private View.OnLongClickListener getLongClickListener(final ImageView photo) {
        View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (likes == null || likes.isEmpty())
                    return true;

                // The tag set at bind time, e.g. "3", is parsed back to the index; the like's
                // checked flag flips and the background follows it before the count and action
                // mode are updated.
                Like like = likes.get(Integer.parseInt(view.getTag().toString()));

                like.setChecked(!like.isChecked());

                if(like.isChecked())
                    view.setBackgroundColor(Color.LTGRAY);
                else
                    view.setBackgroundColor(Color.WHITE);

                setCount(like);
                setActionMode();

                return true;
            }
        };
        return onLongClickListener;
    }

    private View.OnClickListener getClickListener(final ImageView photo, final Like like) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing checked a tap opens the detail screen; once selection has started,
                // taps behave like long presses so the selection can grow or shrink.
                if (checkedCount == 0) {
                    Intent intent = new Intent(context, PriceDropActivity.class);
                    intent.putExtra("like", like);
                    context.startActivity(intent);
                } else {
                    LikesAdapter.this.getLongClickListener(photo).onLongClick(view);
                }
            }
        };
        return clickListener;
    }

    /**
     * Called after a toggle: a now-checked like adds one, an unchecked one subtracts one but never
     * below zero, so 2 checked with one unchecked gives 1.
     */
    private void setCount(Like like) {
        if (like.isChecked()) {
            checkedCount++;
        } else if (checkedCount != 0) {
            checkedCount--;
        }
    }

    /**
     * Starts the mode on the first checked like and finishes it when the count reaches zero; the
     * title then shows the count in black, e.g. " 2 ".
     */
    private void setActionMode() {
        if (checkedCount > 0) {
            if (!isActionModeShowing) {
                // Throws ClassCastException unless the context is a TrackedActivity.
                mMode = ((TrackedActivity)context)
                        .startSupportActionMode(new LikeSelectionActionMode(context, LikesAdapter.this));
                isActionModeShowing = true;
            }
        } else {
            finishActionMode();
        }

        if (mMode != null)
            mMode.setTitle(Html.fromHtml("<font color='#000000'> " + String.valueOf(checkedCount) + " </font>"));
    }

    /**
     * Installs one listener on both flip halves, telling them apart by identity. When the first
     * half ends, ivFlip shows a checkmark if the like is unchecked. If it is checked, ivFlip shows
     * the liker's photo with a colored letter avatar as placeholder, or a "?" avatar when the user
     * or name is missing. Then the second half runs. When that ends the check flips, so the
     * picture matches the new state, and count, action mode and rows are updated.
     */
    private void setAnimListeners(final Like like) {
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animation == animation1) {
                    if (like.isChecked()) {
                        User user = like.getUser();
                        if(user != null && user.getName() != null) {
                            Glide.with(context)
                                    .load(user.getPhotoUrl())
                                    .placeholder(new LetterAvatar(context,
                                            ColorGenerator.DEFAULT.getColor(user.getUserID()),
                                            user.getInitials(),
                                            25))
                                    .into(ivFlip);
                        } else
                            Glide.with(context)
                                    .load(new LetterAvatar(context,
                                            context.getResources().getColor(R.color.adoos_primary),
                                            "?",
                                            25))
                                    .into(ivFlip);
                    } else
                        ivFlip.setImageResource(R.drawable.checkmark100);

                    ivFlip.clearAnimation();
                    ivFlip.setAnimation(animation2);
                    ivFlip.startAnimation(animation2);
                } else {
                    like.setChecked(!like.isChecked());

                    setCount(like);
                    setActionMode();
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        animation1.setAnimationListener(listener);
        animation2.setAnimationListener(listener);
    }

    /**
     * finish leads to the callback's onDestroyActionMode, which in turn calls resetSelectionState.
     */
    public void finishActionMode() {
        if (mMode != null) {
            mMode.finish();
            isActionModeShowing = false;
        }
    }

    /**
     * Unchecks every like and zeroes the count so the next long press starts a fresh action mode.
     */
    public void resetSelectionState() {
        checkedCount = 0;
        isActionModeShowing = false;

        for (Like like : likes) {
            like.setChecked(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live list; the action mode removes deleted likes from it directly.
     */
    public List<Like> getLikes() {
        return likes;
    }

    public void setLikes(List<Like> likes) {
        this.likes = likes;
        notifyDataSetChanged();
    }
}
