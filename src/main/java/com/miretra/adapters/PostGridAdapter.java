/*
 * Shows a list of ApiItem posts as grid cards, each with the item's first picture loaded by Glide,
 * a minimum height derived from the item's image ratio, and, when enabled, the poster's name and
 * photo. The constructor copies the incoming list and caches half the screen width, which stands
 * in for the card width before the picture view has been measured. Taps are forwarded to the
 * hosting fragment, which must be an ItemListQueryFragment. addAll, setAll and clear change the
 * copied list and refresh every row.
 */
package com.miretra.adapters;

import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.R;
import com.miretra.fragments.ItemListQueryFragment;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.ApiItem;
import com.miretra.viewholders.AltPostViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PostGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type that makes onCreateViewHolder inflate the VIP layout instead of the social one.
     */
    public static final int ITEM_VIEW_TYPE_ITEM_HIGHLIGHT = -2;
    private RecyclerView.ViewHolder postViewHolder;

    protected RecyclerView postListContainer;

    protected Fragment currentFragment;

    /**
     * Copied in the constructor, so later changes to the caller's list are not seen; use addAll,
     * setAll or clear instead.
     */
    protected List<ApiItem> postList;

    /**
     * When true, binding also shows the poster's name and picture for items that have a user.
     */
    private Boolean seeUser = false;

    /**
     * Half the screen width in pixels, the estimated card width used while the picture still
     * reports width 0.
     */
    private int mViewWidth;


    public PostGridAdapter(Fragment fragment, List<ApiItem> itemList, RecyclerView container) {
        currentFragment = fragment;
        postList = new ArrayList<>(itemList);
        postListContainer = container;
        setViewWidth();
    }

    private void setViewWidth() {
        // Needs the fragment to be attached to its activity when the adapter is constructed.
        Display display = currentFragment.getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mViewWidth = size.x / 2;
    }

    public PostGridAdapter setSeeUser(Boolean seeUser) {
        this.seeUser = seeUser;
        return this;
    }

    @Override
    public int getItemCount() {
        return postList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        Log.i("GRID", "onCreateViewHolder");
        if (viewType == ITEM_VIEW_TYPE_ITEM_HIGHLIGHT) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_walla_gridview_vip, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.post_walla_gridview_social, parent, false);
        }
        return new AltPostViewHolder(view);
    }

    private void setHighlight(RecyclerView.ViewHolder pvh) {
        // Keeps the highlighted card's view from being reused for another item.
        pvh.setIsRecyclable(false);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder pvh, int position) {
        Log.i("GRID", "onBindViewHolder");

        this.postViewHolder = pvh;

        final ApiItem item = postList.get(position);

        pvh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, and the list may have changed since binding.
                int clickedPosition = pvh.getAdapterPosition();
                // NO_POSITION is reported while the row is being removed or the adapter is waiting
                // for a layout pass.
                if (clickedPosition == RecyclerView.NO_POSITION || clickedPosition >= postList.size()) return;
                try {
                    ((ItemListQueryFragment) currentFragment).openPost(postList.get(clickedPosition));
                } catch (IndexOutOfBoundsException aioobe) {
                    Log.e("Items", "Se muestran los resultados pero el adapter no termino de cargar la data. Se ignora el click y no se abre el post.");
                    aioobe.printStackTrace();
                }
            }
        });

        ImageView picture = ((AltPostViewHolder) pvh).getPicture();
        List<String> images = item.getPicsHashes();

        String imageHash;
        // With no picture hashes any pending Glide load is cancelled so a recycled card does not
        // show a previous item's picture.
        if (!CollectionUtils.isEmpty(images)) {
            imageHash = images.get(0);
            String thumbnailURL = MiretraPicURLBuilder.genericThumbnail(imageHash);
            Glide.with(currentFragment).load(thumbnailURL).placeholder(getPlaceholder()).into(picture);
        } else {
            Glide.with(currentFragment).clear(picture);
            picture.setImageDrawable(null);
        }

        // A measured ratio-1 picture gets a random height; otherwise height is width divided by
        // min(1.15, ratio). Example: width 540 with ratio 1.5 gives 540 / 1.15 = 469 px, with
        // ratio 0.75 gives 720 px. Before measuring, mViewWidth is used and ratio 1 gives a height
        // equal to it.
        if (picture.getWidth() > 0) {
            if (item.getImageRatio() == 1) {
                picture.setMinimumHeight(getRandomViewHeightInDP());
            } else {
                picture.setMinimumHeight((int) (picture.getWidth() / Math.min(1.15, item.getImageRatio())));
            }
        } else {
            picture.setMinimumHeight((int) (mViewWidth / Math.min(1.15, item.getImageRatio())));
        }

        if (item.isHighlight()) {
            Log.i("GRID", "sethighlightOBVH " + position);
            setHighlight(pvh);
        }

        // The first bind inflates the ViewStub, which then leaves the hierarchy; later binds of
        // the same view find null for the stub and look the inflated view up by its own id.
        if (seeUser && (item.getUser() != null)) {
            ViewStub userStub = pvh.itemView.findViewById(R.id.userpic_stub);
            View userView;
            if (userStub != null) {
                userView = userStub.inflate();
            } else {
                userView = pvh.itemView.findViewById(R.id.userinfo_layout);
            }

            if (userView != null) {
                userView.setVisibility(View.VISIBLE);
                TextView name = userView.findViewById(R.id.post_user_name);
                name.setText(item.getUser().getName());

                ImageView ivUser = userView.findViewById(R.id.post_user_picture);
                item.getUser().loadUserImage(ivUser);
            }
        } else {
            // Recycled cards may still show a user from an earlier bind, so the view is hidden
            // here.
            View userView = pvh.itemView.findViewById(R.id.userinfo_layout);
            if (userView != null) {
                userView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A new random value each bind, so a row's height can change when it is rebound; at densityDpi
     * 320 the range is 200 to 400 px inclusive.
     */
    private int getRandomViewHeightInDP(){
        int minHeightPixels = convertDpToPixel(100);
        int maxHeightPixels = convertDpToPixel(200);

        Random random = new Random();
        return random.nextInt((maxHeightPixels - minHeightPixels) + 1) + minHeightPixels;
    }

    /**
     * Scales by densityDpi / 160 from the system metrics, so 100 dp at 480 dpi becomes 300 px.
     */
    private int convertDpToPixel(int dpToConvert){
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        float px = dpToConvert * (displayMetrics.densityDpi / 160f);
        return Math.round(px);
    }

    public void addAll(List<ApiItem> newData) {
        postList.addAll(newData);
        notifyDataSetChanged();
    }

    public void setAll(List<ApiItem> newData) {
        postList.clear();
        postList.addAll(newData);
        notifyDataSetChanged();
    }

    public void clear() {
        postList.clear();
        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        // Only position 0 counts as the header.
        return position == 0;
    }

    /**
     * Subclasses can override this to use another placeholder while thumbnails load.
     */
    protected int getPlaceholder() {
        return R.drawable.placeholder_dark;
    }

}
