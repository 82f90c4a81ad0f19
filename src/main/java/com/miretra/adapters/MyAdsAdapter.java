/*
 * Shows the signed-in user's own listings in a RecyclerView, each row with a thumbnail, title,
 * price, counters, a status label and row actions. Tapping a row opens the post through
 * MyItemsQueryFragment. The overflow menu shares the item or opens the price-drop screen, the edit
 * button starts PostAdActivity for a result, and the action button sends a bump-up or repost POST.
 * Before each request a progress dialog is shown and stored in a shared field. Static listener
 * classes hold the adapter weakly, update the captured item, cancel that dialog and redraw the
 * row. Of the Shareable methods, only getShareMessage and getSharingActivity return content, and
 * getShareMessage reads the itemToShare field that the share menu sets.
 */
package com.miretra.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.PostAdActivity;
import com.miretra.activities.PriceDropSingleActivity;
import com.miretra.fragments.MyItemsQueryFragment;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.interfaces.Shareable;
import com.miretra.models.ApiItem;
import com.miretra.models.Item;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.LikesManager;
import com.miretra.utils.ShareHelper;
import com.miretra.viewholders.MyItemViewHolder;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

public class MyAdsAdapter extends PostGridAdapter implements Shareable {

    /**
     * Request code for editing an item. It is started from the fragment, so the result goes to
     * the fragment's onActivityResult.
     */
    public static final int REQ_CODE_EDIT_ITEM = 0;
    /**
     * Used for the context, the activity, Glide's lifecycle and starting the edit screen. It must
     * be a MyItemsQueryFragment, because row clicks cast it to that type.
     */
    private Fragment currentFragment;
    /**
     * Only the most recent dialog is kept. Each bump or repost overwrites this field, and every
     * listener cancels whatever the field holds when its response arrives.
     */
    private ProgressDialog mConnectionProgressDialog;
    /**
     * Captured once from the first holder created. setStatus restores it on every bind so that a
     * recycled button grayed out for an earlier row regains its normal colors.
     */
    private ColorStateList defaultActionTextColors;
    /**
     * Set by the share menu before ShareHelper runs, so that getShareMessage can build text for
     * the item that was chosen.
     */
    private Item itemToShare;

    /**
     * The fragment is also passed to the superclass, which keeps the list in postList and the
     * RecyclerView in postListContainer.
     */
    public MyAdsAdapter(Fragment currentFragment, List<ApiItem> items, RecyclerView mRecyclerView) {
        super(currentFragment, items, mRecyclerView);
        this.currentFragment = currentFragment;
    }

    /**
     * Returns the live backing list rather than a copy, so a caller that changes it must also
     * notify the adapter.
     */
    public List<ApiItem> getItems(){
        return postList;
    }

    @Override
    @NonNull
    public MyItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view;
        // attachToRoot is false because the RecyclerView attaches the row itself.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_item_gridview, parent, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is set once per created view, so the row's current position is
                // looked up at click time instead of being captured. The empty check below returns
                // early when the list was cleared before the click arrived.
                int pos = postListContainer.getChildLayoutPosition(view);
                if (postList.isEmpty()) {
                    return;
                }
                ((MyItemsQueryFragment) currentFragment).openPost(postList.get(pos));
            }
        });

        // The holder receives this adapter; its delete handling (onDeleteClick) lives in
        // MyItemViewHolder.
        final MyItemViewHolder postViewHolder = new MyItemViewHolder(view, this);
        // Only the first holder ever created supplies the default colors.
        if (defaultActionTextColors == null) {
            defaultActionTextColors = postViewHolder.getActionButton().getTextColors();
        }

        return postViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        MyItemViewHolder postViewHolder = (MyItemViewHolder)holder;

        // This cast requires the RecyclerView to use a StaggeredGridLayoutManager; any other
        // manager throws ClassCastException here.
        StaggeredGridLayoutManager.LayoutParams layoutParams =
                (StaggeredGridLayoutManager.LayoutParams) postViewHolder.itemView.getLayoutParams();
        // Every row spans all columns, so the staggered grid shows one item per line.
        layoutParams.setFullSpan(true);

        ApiItem adItem = postList.get(position);

        setImageTitlePrice(postViewHolder, adItem);
        // setStatus must run before setListeners, because the listeners rely on the visibility and
        // text that setStatus has just chosen for this row.
        setStatus(postViewHolder, adItem);

        setListeners(postViewHolder, position);
    }

    /**
     * Listeners are replaced on every bind, so the captured item always matches the row on screen.
     * The overflow menu is shown only for status 0, 1 or 8, the same values that allow a bump.
     */
    protected void setListeners(final MyItemViewHolder postViewHolder, final int position){

        final ApiItem item = postList.get(position);

        View actionButton = postViewHolder.getActionButton();
        final View menuButton = postViewHolder.getOverflowMenuButton();

        if( item.getStatusID() != 0 && item.getStatusID() != 1 && item.getStatusID() != 8 ){
            menuButton.setVisibility(View.GONE);
        }
        else{
            menuButton.setVisibility(View.VISIBLE);
        }

        menuButton.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(currentFragment.getContext(), menuButton);

                //Inflating the Popup using xml file
                popup.getMenuInflater()
                        .inflate(R.menu.my_ad_item_menu, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        int menuItemClicked = menuItem.getItemId();

                        // Share records the item and sends a like event with code 4 before calling
                        // ShareHelper, so getShareMessage already sees the item. Drop price opens
                        // its own screen. Any other menu id does nothing but is still reported as
                        // handled.
                        switch(menuItemClicked){

                            case R.id.action_share:
                                itemToShare = item;
                                LikesManager.getInstance().sendLikeEvent(4, item);
                                ShareHelper.getInstance().shareItem(MyAdsAdapter.this, item);
                                break;

                            case R.id.action_drop_price:
                                openDropPrice(item);
                        }
                        return true;
                    }
                });
                popup.show();
            }
        });

        actionButton.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Boolean.TRUE.equals treats a null bumpable flag as false. Repost runs for status
                // 4, 5 or 6 without checking the repostable flag, and a row in any other state
                // does nothing on click. getLayoutPosition is read at click time, so a list that
                // has shifted still targets the row that was tapped.
                if(Boolean.TRUE.equals(item.isBumpeable()) && (item.getStatusID() == 0 || item.getStatusID() == 1 || item.getStatusID() == 8)){
                    bumpUpItem(postViewHolder.getLayoutPosition());
                } else if(item.getStatusID() == 4 || item.getStatusID() == 5 || item.getStatusID() == 6){
                    repostItem(postViewHolder.getLayoutPosition());
                }
            }
        });

        final MyItemViewHolder viewHolder = postViewHolder;
        postViewHolder.getDeleteBtn().setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                viewHolder.onDeleteClick();
            }
        });

        postViewHolder.getEditBtn().setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                openEditItem(item);
            }
        });
    }

    /**
     * With no connection, the method shows a toast and returns before any dialog or request.
     * Otherwise it shows the dialog and posts to the bump-up URL built from the item's short ID.
     * The listeners read the item at this position immediately, so the position must still be
     * valid.
     */
    private void bumpUpItem(int position){

        if(!InternetConnectionManager.INSTANCE.isThereConnection()){
            Toast.makeText(currentFragment.getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }

        mConnectionProgressDialog = new ProgressDialog(currentFragment.getActivity(), R.style.Theme_MyDialog);
        // Touching outside does not dismiss the dialog; the listeners close it when the request
        // finishes.
        mConnectionProgressDialog.setCanceledOnTouchOutside(false);
        mConnectionProgressDialog.show();

        RequestBuilder request = new RequestBuilder(
                Request.Method.POST,
                ApiUrls.INSTANCE.getBumpUpItemUrl(String.valueOf(postList.get(position).getShortID())),
                new BumpUpItemListener(this, position),
                new BumpUpItemErrorListener(this));

        request.enqueue();
    }

    private void openDropPrice(Item item){
        // Started from the activity with no request code, so this screen returns no result to the
        // adapter.
        Intent intent = new Intent(currentFragment.getActivity(), PriceDropSingleActivity.class);
        intent.putExtra("item", item);
        currentFragment.getActivity().startActivity(intent);
    }

    private void openEditItem(ApiItem item){
        Intent intent = new Intent(currentFragment.getActivity(), PostAdActivity.class);
        intent.putExtra("itemForEdition", item);
        // Started through the fragment with REQ_CODE_EDIT_ITEM; the item travels under the
        // "itemForEdition" extra.
        currentFragment.startActivityForResult(intent, REQ_CODE_EDIT_ITEM);
    }

    /**
     * Same flow as bumpUpItem: a connection check, then the shared dialog, then a POST to the
     * repost URL for the item's short ID.
     */
    private void repostItem(int position){
        if(!InternetConnectionManager.INSTANCE.isThereConnection()){
            Toast.makeText(currentFragment.getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }

        mConnectionProgressDialog = new ProgressDialog(currentFragment.getActivity(), R.style.Theme_MyDialog);
        mConnectionProgressDialog.setCanceledOnTouchOutside(false);
        mConnectionProgressDialog.show();

        RequestBuilder request = new RequestBuilder(
                Request.Method.POST,
                ApiUrls.INSTANCE.getRepostUrl(String.valueOf(postList.get(position).getShortID())),
                new ItemRepostResponseListener(this, position),
                new ItemRepostErrorListener(this));

        request.enqueue();
    }

    /****  LISTENERS  ****/

    private static class BumpUpItemListener implements Response.Listener<JSONObject>{
        /**
         * Held weakly so that a pending request does not keep the adapter and its fragment in
         * memory. If the adapter has been collected, the response is dropped.
         */
        private final WeakReference<MyAdsAdapter> adapterWeakReference;
        /**
         * Position captured when the request was sent. The response updates the item that sat at
         * this index, wherever it is now.
         */
        private int itemPosition;
        /**
         * The item object itself is kept so that indexOf can find its current row, even after the
         * list has shifted. If the item was removed, indexOf returns -1 and no row is redrawn.
         */
        private final ApiItem item;

        BumpUpItemListener(MyAdsAdapter adapter, int position){
            adapterWeakReference = new WeakReference<>(adapter);
            itemPosition = position;
            item = adapter.postList.get(position);
        }

        @Override
        public void onResponse(JSONObject response) {

            MyAdsAdapter adapter = adapterWeakReference.get();

            if(adapter == null){
                return;
            }

            // The flag is cleared even if the item is no longer listed. The rebind then runs
            // setStatus again, which grays out the bump label.
            item.setBumpeable(false);
            int index = adapter.postList.indexOf(item);
            if(index >= 0)
                adapter.notifyItemChanged(index);

            // The dialog field may be null, or its window may be gone after the fragment was torn
            // down. Those two exceptions are caught and printed so the response handling can
            // continue.
            try {
                adapter.mConnectionProgressDialog.cancel();
            }catch (NullPointerException | IllegalStateException e){
                e.printStackTrace();
            }
            // The toast is shown only while the fragment is still attached, which is when
            // getContext is non-null.
            if(adapter.currentFragment.getContext()!=null)
                Toast.makeText(adapter.currentFragment.getContext(), R.string.MQLC7X, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On failure the item is left unchanged. This listener only closes the dialog and shows the
     * error message resource it shares with the repost error listener.
     */
    private static class BumpUpItemErrorListener implements Response.ErrorListener{
        private final WeakReference<MyAdsAdapter> adapterWeakReference;

        BumpUpItemErrorListener(MyAdsAdapter adapter){
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.e("BumpUp error:", error);

            MyAdsAdapter adapter = adapterWeakReference.get();

            if(adapter == null){
                return;
            }

            try {
                adapter.mConnectionProgressDialog.cancel();
            }catch (NullPointerException | IllegalStateException e){
                e.printStackTrace();
            }
            if(adapter.currentFragment.getContext()!=null)
                Toast.makeText(adapter.currentFragment.getContext(), R.string.MYSQ1F, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After a successful repost, the local item is rewritten to status 1, with new status text and
     * color, so the row redraws in its bumpable layout without reloading the list.
     */
    private static class ItemRepostResponseListener implements Response.Listener<JSONObject>{
        private final WeakReference<MyAdsAdapter> adapterWeakReference;
        private int itemPosition;

        private final ApiItem item;

        ItemRepostResponseListener(MyAdsAdapter adapter, int position){
            adapterWeakReference = new WeakReference<>(adapter);
            itemPosition = position;
            item = adapter.postList.get(position);
        }

        @Override
        public void onResponse(JSONObject response) {

            MyAdsAdapter adapter = adapterWeakReference.get();

            if(adapter == null){
                return;
            }

            // The index is looked up before the item's fields are changed.
            int index = adapter.postList.indexOf(item);
            item.setRepostable(false);
            item.setStatusID(1);
            // The application context resolves the label even when the fragment is detached.
            // setStatus later parses the stored hex color with Color.parseColor.
            item.setStatus(BaseApplication.getContext().getString(R.string.MURWOX));
            item.setStatusColor("#4CAF50");
            if(index >= 0)
                adapter.notifyItemChanged(index);

            try {
                adapter.mConnectionProgressDialog.cancel();
            }catch (NullPointerException | IllegalStateException e){
                e.printStackTrace();
            }
            if(adapter.currentFragment.getContext()!=null)
                Toast.makeText(adapter.currentFragment.getContext(), R.string.MAIL9A, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors BumpUpItemErrorListener: the weak lookup, the dialog cancel and the error toast,
     * with no change to the item.
     */
    private static class ItemRepostErrorListener implements Response.ErrorListener{
        private final WeakReference<MyAdsAdapter> adapterWeakReference;

        ItemRepostErrorListener(MyAdsAdapter adapter){
            adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.e("Repost error:", error);

            MyAdsAdapter adapter = adapterWeakReference.get();

            if(adapter == null){
                return;
            }

            try {
                adapter.mConnectionProgressDialog.cancel();
            }catch (NullPointerException | IllegalStateException e){
                e.printStackTrace();
            }
            if(adapter.currentFragment.getContext()!=null)
                Toast.makeText(adapter.currentFragment.getContext(), R.string.MYSQ1F, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The visibility and text color are reset first because holders are recycled, and then one of
     * three cases is chosen. For example, status 1 with a null bumpable flag shows the bump label
     * in light gray; status 5 with repostable true shows the repost label; status 4 with
     * repostable false hides the button.
     */
    private void setStatus(MyItemViewHolder postViewHolder, ApiItem product){

        TextView statusTextView = postViewHolder.getStatus();

        TextView actionButton = postViewHolder.getActionButton();

        actionButton.setVisibility(View.VISIBLE);
        actionButton.setTextColor(defaultActionTextColors);

        statusTextView.setVisibility(View.VISIBLE);

        statusTextView.setText(product.getStatus());
        String colorStr = product.getStatusColor();
        // An empty color leaves the text color as it was, which on a recycled view is the previous
        // row's color. A malformed color string makes Color.parseColor throw
        // IllegalArgumentException.
        if(!TextUtils.isEmpty(colorStr)){
            statusTextView.setTextColor(Color.parseColor(colorStr));
        }

        if(product.getStatusID() == 0 || product.getStatusID() == 1 || product.getStatusID() == 8){
            actionButton.setText(R.string.M9PHIQ);
            actionButton.setVisibility(View.VISIBLE);
            // A null bumpable flag is treated like false.
            if(product.isBumpeable()==null || !product.isBumpeable()){
                actionButton.setTextColor(ContextCompat.getColor(currentFragment.getContext(),R.color.lighter_gray));
                actionButton.setClickable(false);
            }
        }
        else if(product.isRepostable() != null && product.isRepostable()){
            actionButton.setText(R.string.ML1TRX);
            actionButton.setVisibility(View.VISIBLE);
        }
        else{
            actionButton.setVisibility(View.GONE);
        }

        // Status 3 hides the edit button together with its separator. Every other status shows
        // both.
        if(product.getStatusID()==3){
            postViewHolder.getEditBtn().setVisibility(View.GONE);
            postViewHolder.getvSeparator2().setVisibility(View.GONE);
        }
        else{
            postViewHolder.getEditBtn().setVisibility(View.VISIBLE);
            postViewHolder.getvSeparator2().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first picture hash is loaded, as a generic thumbnail. Glide is tied to the
     * fragment's lifecycle and shows the inherited placeholder while it loads. With no hashes, the
     * picture shows a camera icon on a light gray background.
     */
    private void setImageTitlePrice(MyItemViewHolder postViewHolder, ApiItem product){

        List<String> picsHashes = product.getPicsHashes();

        if(!CollectionUtils.isEmpty(picsHashes)){
            Drawable picPlaceholder = ContextCompat.getDrawable(BaseApplication.getContext(), getPlaceholder());
            String firsthash = picsHashes.get(0);
            String imgURL = MiretraPicURLBuilder.genericThumbnail(firsthash);
            Glide.with(currentFragment).load(imgURL).placeholder(picPlaceholder).into(postViewHolder.getPicture());
        }
        else{
            Log.e("MyAdsAdapter", "No se pudo cargar la imagen del anuncio.");
            int defaultBackgroundColor = ContextCompat.getColor(BaseApplication.getContext(), R.color.even_lighter_gray);
            postViewHolder.getPicture().setBackgroundColor(defaultBackgroundColor);
            Drawable defaultDrawable = ContextCompat.getDrawable(BaseApplication.getContext(),R.drawable.ic_camera_48);
            postViewHolder.getPicture().setImageDrawable(defaultDrawable);
        }

        //Title
        String title = product.getTitle();
        postViewHolder.getTitle().setText(title);

        //Price
        postViewHolder.getPrice().setText(product.getFormattedPrice());

        // Missing event data shows 0 for all four counters instead of leaving a recycled row's old
        // numbers.
        if(product.getEventsData()!=null){
            postViewHolder.getViews().setText(String.valueOf(product.getEventsData().getViews()));
            postViewHolder.getLikes().setText(String.valueOf(product.getEventsData().getLikes()));
            postViewHolder.getMessages().setText(String.valueOf(product.getEventsData().getMessages()));
            postViewHolder.getCalls().setText(String.valueOf(product.getEventsData().getCalls()));
        }
        else{
            postViewHolder.getViews().setText(String.valueOf(0));
            postViewHolder.getLikes().setText(String.valueOf(0));
            postViewHolder.getMessages().setText(String.valueOf(0));
            postViewHolder.getCalls().setText(String.valueOf(0));
        }

    }

    /**
     * These Shareable hooks return null, which leaves the channel-specific text up to ShareHelper.
     */
    @Override
    public String getEmailShareMessageBody(@Nullable String message) {
        return null;
    }

    @Override
    public String getEmailShareMessageSubject(@Nullable String message) {
        return null;
    }

    @Override
    public Activity getSharingActivity() {
        return currentFragment.getActivity();
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        return null;
    }

    @Override
    public String getFacebookShareMessage(@Nullable String message) {
        return null;
    }

    @Override
    public String getMessengerShareMessage(@Nullable String message) {
        return null;
    }

    @Override
    public String getShareMessage() {
        // The template's ":1" is replaced by the item's title and ":2" by its post URL. With no
        // item chosen, the result is an empty string.
        if (itemToShare == null) return "";
        return currentFragment.getString(R.string.M5HYF2).replace(":1", itemToShare.getTitle()).
                replace(":2", itemToShare.getPostUrl());
    }

    @Override
    public String getTwitterShareMessage(@Nullable String message) {
        return null;
    }

    @Override
    public String getWhatsappShareMessage(@Nullable String message) {
        return null;
    }
}
