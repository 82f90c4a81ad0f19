/*
 * Adds a long-press preview on top of BaseItemsAdapter's item list, using the PeekAndPop library.
 * A long press on a bound row fills one shared peek view with that item, and releasing over its
 * like, message or share button acts on the item. The peek view's child views are looked up once
 * in the constructor and reused for every peek, so loadPeekAndPop overwrites each field it shows
 * and onPop clears the image. The item acted on is stored in selectedItem, which getShareMessage
 * reads when asked, as a Shareable, for the text to share.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.peekandpop.shalskar.peekandpop.PeekAndPop;
import com.miretra.BaseApplication;
import com.miretra.analytics.TrackersManager;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.home.R;
import com.miretra.interfaces.ItemsFragment;
import com.miretra.interfaces.Shareable;
import com.miretra.models.Item;
import com.miretra.utils.LikesManager;
import com.miretra.utils.ShareHelper;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class PeekAndPopItemsAdapter extends BaseItemsAdapter implements Shareable {
    protected PeekAndPop peekAndPop;
    /**
     * Set on release over a peek button; until then it is null and getShareMessage returns an
     * empty string.
     */
    protected Item selectedItem;
    private TextView titleView;
    private TextView locationDateText;
    private TextView priceText;
    private final TextView verticalsText;
    private final TextView descText;
    private ImageView imageView;

    /**
     * The fragment must be attached, since both its context and its activity are read here; the
     * recycler is handed to PeekAndPop so its touch handling is held off while a peek is open.
     */
    public PeekAndPopItemsAdapter(Fragment itemsFragment, List<Item> postList, RecyclerView mRecyclerView) {
        super(itemsFragment.getContext(), postList);

        //Let's build a PeekAndPop:
        peekAndPop = new PeekAndPop.Builder(itemsFragment.getActivity())
                .blurBackground(true)
                .peekLayout(R.layout.peek_view)
                .parentViewGroupToDisallowTouchEvents(mRecyclerView)
                .build();

        //Let's register a general action listener:
        peekAndPop.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View view, int position) {
                loadPeekAndPop(position);
            }

            @Override
            public void onPop(View view, int position) {
                // Only the image is cleared; the text fields are overwritten on the next peek.
                clearImages();
            }
        });
        peekAndPop.setOnHoldAndReleaseListener(new PeekAndPop.OnHoldAndReleaseListener() {
            // One tooltip at a time: each hold, leave or release dismisses the one still showing.
            private SimpleTooltip tooltip;

            @Override
            public void onHold(View view, int position) {
                Log.d("peekandpop", "onHold " + view.getId() + " " + R.id.peek_like_btn);
                if (tooltip != null && tooltip.isShowing()) {
                    tooltip.dismiss();
                }
                // Anchored above the held button, with the text getText picks for that button's
                // ID.
                tooltip = new SimpleTooltip.Builder(PeekAndPopItemsAdapter.this.itemsFragment.getActivity())
                        .anchorView(view)
                        .text(getText(view.getId()))
                        .gravity(Gravity.TOP)
                        .arrowColor(ContextCompat.getColor(PeekAndPopItemsAdapter.this.itemsFragment.getActivity(), com.miretra.base.R.color.pink_fluo))
                        .backgroundColor(ContextCompat.getColor(PeekAndPopItemsAdapter.this.itemsFragment.getActivity(), com.miretra.base.R.color.pink_fluo))
                        .textColor(ContextCompat.getColor(PeekAndPopItemsAdapter.this.itemsFragment.getActivity(), com.miretra.base.R.color.white_color))
                        .animated(true)
                        .transparentOverlay(false)
                        .build();
                tooltip.show();
            }

            // Maps each of the three hold-and-release button IDs to its string resource; any other
            // ID gives an empty tooltip text.
            @NonNull
            public String getText(int viewId) {
                String textToUse;
                if (viewId == R.id.peek_msg_btn) {
                    textToUse = BaseApplication.getContext().getString(com.miretra.base.R.string.M4NDW5);
                } else if (viewId == R.id.peek_like_btn) {
                    textToUse = BaseApplication.getContext().getString(com.miretra.base.R.string.M41OFS);
                } else if (viewId == R.id.peek_share_btn) {
                    textToUse = BaseApplication.getContext().getString(com.miretra.base.R.string.MC7EUP);
                } else {
                    textToUse = "";
                }
                return textToUse;
            }

            @Override
            public void onLeave(View view, int position) {
                Log.d("peekandpop", "onLeave " + view.getId() + " " + R.id.peek_like_btn);
                if (tooltip != null && tooltip.isShowing()) {
                    tooltip.dismiss();
                }
            }

            @Override
            public void onRelease(View view, int position) {
                Log.d("peekandpop", "onRelease " + view.getId() + " " + R.id.peek_like_btn);
                if (tooltip != null && tooltip.isShowing()) {
                    tooltip.dismiss();
                }
                // Stored before the branch so that getShareMessage reads this item when the share
                // path asks for text.
                selectedItem = postList.get(position);

                if (view.getId() == R.id.peek_msg_btn) {
                    //Send message
                    openSendMessageActivity(selectedItem);
                } else if (view.getId() == R.id.peek_like_btn) {
                    LikesManager.getInstance().sendLikeEvent(5, selectedItem);
                    Toast.makeText(PeekAndPopItemsAdapter.this.itemsFragment.getActivity(), "*You like this item!*", Toast.LENGTH_SHORT).show();
                } else if (view.getId() == R.id.peek_share_btn) {
                    //Share item
                    ShareHelper.getInstance().shareItem(PeekAndPopItemsAdapter.this, selectedItem);
                }
            }
        });

        // Registers the three peek buttons for the hold and release callbacks above.
        peekAndPop.addHoldAndReleaseView(R.id.peek_like_btn);
        peekAndPop.addHoldAndReleaseView(R.id.peek_msg_btn);
        peekAndPop.addHoldAndReleaseView(R.id.peek_share_btn);
        peekAndPop.setFlingTypes(false, false);

        titleView = (TextView) peekAndPop.getPeekView().findViewById(R.id.peek_title);
        locationDateText = (TextView) peekAndPop.getPeekView().findViewById(R.id.peek_subtitle);
        verticalsText = (TextView) peekAndPop.getPeekView().findViewById(R.id.peek_subtitle_2);
        priceText = (TextView) peekAndPop.getPeekView().findViewById(R.id.peek_price);
        descText = (TextView) peekAndPop.getPeekView().findViewById(R.id.peek_desc);
        imageView = (ImageView) peekAndPop.getPeekView().findViewById(R.id.peek_image);
    }

    private void clearImages(){
        imageView.setImageDrawable(null);
    }

    private void loadPeekAndPop(int position) {
        Item peekItem = postList.get(position);

        titleView.setText(peekItem.getTitle());
        locationDateText.setText(peekItem.getLocationName() + " - " + peekItem.getFormattedDate());

        // TextUtils.isEmpty treats null and empty text alike, so either one hides the description.
        if(!TextUtils.isEmpty(peekItem.getDescription())){
            descText.setText(peekItem.getDescription());
            descText.setVisibility(View.VISIBLE);
        }
        else{
            descText.setVisibility(View.GONE);
        }

        priceText.setText(peekItem.getFormattedPrice());

        // Hidden when the item has no vertical fields, so the shared peek view never shows the
        // previous item's fields.
        if(peekItem.hasVerticalFields()){
            verticalsText.setVisibility(View.VISIBLE);
            verticalsText.setText(peekItem.getShowVerticalsFieldsNoTag());
        }
        else{
            verticalsText.setVisibility(View.GONE);
        }

        List<String> picList = peekItem.getPicsHashes();
        // When the item has no pictures the image view keeps what it held; onPop cleared it after
        // the last peek, so it stays blank.
        if (!CollectionUtils.isEmpty(picList)) {
            imageView.setImageResource(android.R.color.transparent);
            String hash = picList.get(0);
            String fullText = MiretraPicURLBuilder.itemViewPic(hash);
            // Glide.with(fragment) ties the load to the fragment's lifecycle, so the load stops
            // when the fragment does.
            Glide.with(itemsFragment).load(fullText).into(imageView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Only rows of view type 1 get the long-press peek; rows of other types bound by the base
        // class do not.
        if (getItemViewType(position) == 1) {
            //Add PeekAndPop logic to the View
            peekAndPop.addLongClickView(holder.itemView, position);
        }
    }

    /**
     * Tracks the funnel event only for users who are not logged in, then opens the message panel
     * unless the item belongs to the logged-in user, in which case a toast is shown instead.
     */
    protected void openSendMessageActivity(Item item) {
        //Report to tracker
        if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            Map<String, String> params = new HashMap<>();
            params.put("type", "sendMessage");
            TrackersManager.INSTANCE.trackEvent("messageFunnel1Button", params);
        }

        // The cast requires the fragment given to the constructor to implement ItemsFragment.
        if (!item.isFromLoggedUser()) {
            ((ItemsFragment) itemsFragment).getQuickPanelsInterface().showMessagePanel(item);
        } else {
            Toast.makeText(itemsFragment.getContext(), com.miretra.base.R.string.MXO8E3, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing for the logged-in user's own items.
     */
    protected void openMakeOfferPanel(Item selectedItem) {
        if (!selectedItem.isFromLoggedUser()) {
            ((ItemsFragment) itemsFragment).getQuickPanelsInterface().showMakeOfferPanel(selectedItem);
        }
    }

    /**
     * Unlike the message and offer panels, this one opens without checking who owns the item.
     */
    protected void openCallUserPanel(Item selectedItem) {
        ((ItemsFragment) itemsFragment).getQuickPanelsInterface().showCallUserPanel(selectedItem);
    }

    //Region Shareable methods
    @Override
    public Activity getSharingActivity() {
        // Sharing UI is started from the fragment's host activity.
        return itemsFragment.getActivity();
    }

    @Override
    public String getWhatsappShareMessage(@Nullable String mediaPath) {
        // The per-channel messages and the callback manager all return null here; getShareMessage
        // is the only method that builds text.
        return null;
    }

    @Override
    public String getTwitterShareMessage(@Nullable String mediaPath) {
        return null;
    }

    @Override
    public String getFacebookShareMessage(@Nullable String mediaPath) {
        return null;
    }

    @Override
    public String getMessengerShareMessage(@Nullable String mediaPath) {
        return null;
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        return null;
    }

    @Override
    public String getShareMessage() {
        if (selectedItem == null) {
            return "";
        } else {
            // Fills the resource's ':1' placeholder with the title and ':2' with the post URL; for
            // example a template ':1 - :2' with title Bike and URL U gives 'Bike - U'.
            return itemsFragment.getString(com.miretra.base.R.string.M5HYF2).replace(":1", selectedItem.getTitle()).replace(":2", selectedItem.getPostUrl());
        }
    }

    @Override
    public String getEmailShareMessageSubject(@Nullable String mediaPath) {
        return null;
    }

    @Override
    public String getEmailShareMessageBody(@Nullable String mediaPath) {
        return null;
    }
}
