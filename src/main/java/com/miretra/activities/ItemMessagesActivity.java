/*
 * Shows one of the user's own listings: its picture, price and status, with the listing's messages
 * loaded into a fragment below. The listing arrives as a serialized Item in the launching Intent,
 * and its status id decides which buttons, labels, click actions and menu entries appear;
 * setStatus and setListeners split the statuses the same way, so a change to one must be made in
 * both. Bump-up, delete and repost send Volley requests through RequestBuilder, answered by static
 * listeners that hold the activity weakly. A MyAdsUpdateEvent for this listing makes the activity
 * fetch it again and rebuild the screen from the result.
 */
package com.miretra.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.bumptech.glide.Glide;
import com.facebook.CallbackManager;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.events.MyAdsUpdateEvent;
import com.miretra.fragments.FirestoreItemMessagesFragment;
import com.miretra.helpers.MenuTint;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.interfaces.Shareable;
import com.miretra.models.ApiItem;
import com.miretra.models.Item;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.LikesManager;
import com.miretra.utils.ShareHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class ItemMessagesActivity extends TrackedActivity implements Shareable {

    /**
     * Intent extra key under which the caller must put the Serializable Item; onCreate reads it
     * with no null check, and every later step dereferences it.
     */
    public static final String AD_PRELOAD = "preload";
    /**
     * Starts as the Item from the Intent and is replaced by a freshly parsed ApiItem whenever
     * ItemResponseListener handles a reload, so the response listeners read it through the
     * activity rather than keeping their own copy.
     */
    private Item item;

    /**
     * The toolbar must be set as the support action bar before loadView, because loadView writes
     * the title through getSupportActionBar; the item must be read before both loadView and
     * setListeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_messages);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        item = (Item) getIntent().getSerializableExtra(AD_PRELOAD);

        loadView();

        setListeners();
    }

    /**
     * Fills the header from the current item and adds the messages fragment; ItemResponseListener
     * runs it again after a reload, which replaces the fragment rather than adding a second one.
     */
    private void loadView() {
        getSupportActionBar().setTitle(item.getTitle());
        List<String> hashes = item.getPicsHashes();
        // Only the first picture hash becomes the thumbnail; the photo-count badge shows only when
        // there are two or more, e.g. three hashes show the first thumbnail and "3", while a
        // single hash shows the image with no badge.
        if (!CollectionUtils.isEmpty(hashes)) {
            String itemPic = MiretraPicURLBuilder.genericThumbnail(hashes.get(0));
            Glide.with(this).load(itemPic).into(((ImageView) findViewById(R.id.item_picture)));
            if (hashes.size() > 1) {
                ((TextView) findViewById(R.id.number_of_photos)).setText(String.valueOf(hashes.size()));
                findViewById(R.id.number_of_photos_layout).setVisibility(View.VISIBLE);
            }
        }

        ((TextView) findViewById(R.id.item_new_price)).setText(item.getTitle());
        ((TextView) findViewById(R.id.item_price)).setText(item.getFormattedPrice());

        View goDisplayAdView = findViewById(R.id.go_display_ad);
        // Statuses 0, 1 and 8 form the group that gets the link to the public listing, the bump-up
        // button and the options menu; setListeners and onCreateOptionsMenu test the same three
        // values.
        if (item.getStatusID() == 0 || item.getStatusID() == 1 || item.getStatusID() == 8) {
            goDisplayAdView.setVisibility(View.VISIBLE);
        } else {
            goDisplayAdView.setVisibility(View.INVISIBLE);
        }

        setStatus();

        // load inbox fragment
        loadMessagesFragment();
    }

    /**
     * Sets the status text and colour, the optional status reason, and the labels and visibility
     * of the left, right and floating buttons from the status id; the click actions that match
     * each label are attached in setListeners.
     */
    private void setStatus() {

        TextView statusView = findViewById(R.id.item_status);

        // A plain Item carries no status text, so the status view is hidden and the method returns
        // before touching any button, leaving the buttons as the layout defines them.
        if (!(item instanceof ApiItem)) {
            statusView.setVisibility(View.GONE);
            return;
        }

        statusView.setText(((ApiItem) item).getStatus());
        // The colour string goes to Color.parseColor, which accepts forms such as "#RRGGBB"; an
        // empty or null colour keeps the layout's text colour.
        if (!TextUtils.isEmpty(item.getStatusColor())) {
            statusView.setTextColor(Color.parseColor(item.getStatusColor()));
        }

        Button leftBtnItemMsg = findViewById(R.id.btn_item_messages_left);
        Button rightBtnItemMsg = findViewById(R.id.btn_item_messages_right);
        Button floatingBtnItemMsg = findViewById(R.id.btn_item_messages_floating);

        if (item instanceof ApiItem && ((ApiItem) item).hasStatusReason()) {
            ((TextView) findViewById(R.id.item_messages_status_reason)).setText(((ApiItem) item).getStatusReason());
            findViewById(R.id.item_messages_status_reason_layout).setVisibility(View.VISIBLE);
        }

        if (item.getStatusID() == 0 || item.getStatusID() == 1 || item.getStatusID() == 8) {
            // isBumpeable returns a Boolean that may be null, and null is treated like false,
            // hiding the floating bump-up button.
            if (item.isBumpeable() != null && item.isBumpeable()) {
                floatingBtnItemMsg.setVisibility(View.VISIBLE);
            } else {
                floatingBtnItemMsg.setVisibility(View.INVISIBLE);
            }
            leftBtnItemMsg.setText(R.string.MLH6QS);
            rightBtnItemMsg.setText(R.string.MUSJ3T);
        }
        else if (item.getStatusID() == 2) {
            leftBtnItemMsg.setText(R.string.MLH6QS);
            rightBtnItemMsg.setText(R.string.MR44I0);
        }
        else if (item.getStatusID() == 4 || item.getStatusID() == 5 || item.getStatusID() == 6) {

            // Here the right button is shown only when the item reports it can be reposted; null
            // counts as not repostable.
            if (item.isRepostable() != null && item.isRepostable()) {
                rightBtnItemMsg.setVisibility(View.VISIBLE);
            } else {
                rightBtnItemMsg.setVisibility(View.INVISIBLE);
            }

            leftBtnItemMsg.setText(R.string.MR44I0);
            rightBtnItemMsg.setText(R.string.ML1TRX);
        }

        // Any other status: delete only
        else {
            // The left button is removed from the layout entirely with GONE, not just hidden, so
            // the right button is the only action left.
            leftBtnItemMsg.setVisibility(View.GONE);
            rightBtnItemMsg.setText(R.string.MLH6QS);
        }
    }

    /**
     * Attaches click actions that match the labels chosen in setStatus, branch for branch: in the
     * 0, 1 or 8 group the right button lowers the price and the left asks to delete; for status 2
     * the left deletes and the right edits; for 4, 5 or 6 the left edits and the right reposts;
     * any other status gets only delete, on the right button.
     */
    private void setListeners() {
        View goDisplayAdView = findViewById(R.id.go_display_ad);
        if (item.getStatusID() == 0 || item.getStatusID() == 1 || item.getStatusID() == 8) {
            Button floatingBtnItemMsg = findViewById(R.id.btn_item_messages_floating);
            floatingBtnItemMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bumpUpItem();

                }
            });
            goDisplayAdView.setVisibility(View.VISIBLE);
            // Tapping the item header opens the public listing, with the long id under "postId"
            // and the whole item under "postPreload" so the next screen can draw before it loads;
            // this is wired only for statuses 0, 1 and 8.
            findViewById(R.id.item_info_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent display = new Intent(ItemMessagesActivity.this, DisplayAdActivity.class);
                    display.putExtra("postId", item.getLongID());
                    display.putExtra("postPreload", item);
                    startActivity(display);
                }
            });
        } else {
            goDisplayAdView.setVisibility(View.INVISIBLE);
        }

        Button leftBtnItemMsg = findViewById(R.id.btn_item_messages_left);
        Button rightBtnItemMsg = findViewById(R.id.btn_item_messages_right);

        if (item.getStatusID() == 0 || item.getStatusID() == 1 || item.getStatusID() == 8) {

            rightBtnItemMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dropPrice();
                }
            });
            leftBtnItemMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog();
                }
            });
        }
        else if (item.getStatusID() == 2) {
            leftBtnItemMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog();
                }
            });
            rightBtnItemMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editItem();
                }
            });
        }
        else if (item.getStatusID() == 4 || item.getStatusID() == 5 || item.getStatusID() == 6) {
            leftBtnItemMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editItem();
                }
            });

            rightBtnItemMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    repostItem();

                }
            });
        } else {
            rightBtnItemMsg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog();
                }
            });
        }
    }

    /**
     * Builds a new messages fragment on each call and swaps it into the frame, keyed by the item's
     * short id rather than the long id that the network calls use.
     */
    private void loadMessagesFragment() {

        Fragment frag = new FirestoreItemMessagesFragment();
        Bundle args = new Bundle();
        args.putLong("postID", item.getShortID());
        frag.setArguments(args);

        // The transaction is skipped while the activity is finishing; commitAllowingStateLoss lets
        // a reload that arrives after the state was saved commit without an IllegalStateException.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.msg_list_frame, frag)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The menu is inflated only for statuses 0, 1 and 8, and its bump-up entry is hidden when the
     * item is not bumpable; for other statuses the bar shows just the up arrow.
     * ItemResponseListener calls invalidateOptionsMenu so this runs again after a reload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if (item.getStatusID() == 0 || item.getStatusID() == 1 || item.getStatusID() == 8) {
            getMenuInflater().inflate(R.menu.menu_item_messages, menu);
            if (item.isBumpeable() == null || !item.isBumpeable()) {
                menu.findItem(R.id.action_bumpup).setVisible(false);
            }
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int iconColor = ContextCompat.getColor(this, R.color.action_items_color);
        MenuTint.on(menu)
                .setMenuItemIconColor(iconColor)
                .apply(this);

        return super.onCreateOptionsMenu(menu);

    }

    /**
     * The parameter named item hides the field, so the share branch uses this.item to reach the
     * listing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit_ad) {
            editItem();
            return true;

        } else if (id == R.id.action_share) {
            // Records a like event with type 4 for this listing before opening the share flow.
            LikesManager.getInstance().sendLikeEvent(4, this.item);
            ShareHelper.getInstance().shareItem(this, this.item);
            return true;

        } else if (id == R.id.action_bumpup) {
            bumpUpItem();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the price-drop screen with the whole item under the extra "item".
     */
    private void dropPrice() {
        Intent intent = new Intent(this, PriceDropSingleActivity.class);
        intent.putExtra("item", this.item);
        startActivity(intent);
    }

    /**
     * Opens the posting screen in edit mode, passing the item under "itemForEdition"; the call is
     * ignored while finishing or without an item.
     */
    private void editItem() {
        if (isFinishing() || item == null) {
            return;
        }
        Intent editItem = new Intent(this, PostAdActivity.class);
        editItem.putExtra("itemForEdition", item);
        startActivity(editItem);
    }

    /**
     * With no connection it shows a toast and sends nothing; otherwise it shows the loading
     * indicator, which one of the bump-up listeners then hides.
     */
    private void bumpUpItem() {
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(this, InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }
        showLoading();
        final RequestBuilder requestBuilder = new RequestBuilder(Request.Method.POST,
                ApiUrls.INSTANCE.getBumpUpItemUrl(this.item.getLongID()),
                new BumpUpItemListener(this),
                new BumpUpItemErrorListener(this));
        requestBuilder.enqueue();
    }

    /**
     * On a failed bump-up it logs the error, then hides the loading indicator and shows a short
     * error toast, unless the activity is gone or finishing.
     */
    private static class BumpUpItemErrorListener implements Response.ErrorListener {

        private final WeakReference<Activity> activityWeakReference;

        BumpUpItemErrorListener(final Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            VolleyLog.d(AfterPostActivity.class.getSimpleName(), "Error: " + error.getMessage());

            final ItemMessagesActivity activity;
            // The weak reference lets the activity be collected while the request is pending; if
            // it was, or it is finishing, the callback does nothing.
            if ((activity = (ItemMessagesActivity) this.activityWeakReference.get()) == null
                    || activity.isFinishing()) {
                return;
            }

            activity.hideLoading();
            Toast.makeText(activity, R.string.MYSQ1F, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On a successful bump-up it hides the loading indicator, posts a MyAdsUpdateEvent for this
     * listing and confirms with a toast.
     */
    private static class BumpUpItemListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;

        BumpUpItemListener(final Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(final JSONObject response) {

            final ItemMessagesActivity activity;
            if ((activity = (ItemMessagesActivity) this.activityWeakReference.get()) == null
                    || activity.isFinishing()) {
                return;
            }

            activity.hideLoading();
            // This event goes through the activity's busWrapper rather than EventBus.getDefault,
            // and carries the long id that onAdUpdateEvent compares against.
            activity.busWrapper.post(new MyAdsUpdateEvent(activity.item.getLongID()));
            Toast.makeText(activity, R.string.MQLC7X, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation before deleting; only the positive button calls deleteItem, and the
     * negative button just closes the dialog.
     */
    private void deleteDialog() {
        if (this.item == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(ItemMessagesActivity.this);
        builder.setTitle(R.string.M8T4XQ);
        builder.setMessage(R.string.M08NGR);
        // Not cancelable, so a back press or an outside tap cannot close the dialog; the user must
        // pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteItem();
            }
        });

        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Sends a DELETE for the item's long id after the connection check, with the loading indicator
     * shown until one of the deletion listeners hides it.
     */
    private void deleteItem() {

        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(this, InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }

        showLoading();
        final RequestBuilder requestBuilder = new RequestBuilder(Request.Method.DELETE,
                ApiUrls.INSTANCE.getItemsUrl(this.item.getLongID()),
                new ItemDeletionResponseListener(this),
                new ItemDeletionErrorListener(this));
        requestBuilder.enqueue();
    }

    /**
     * On a failed repost it logs the error, hides the loading indicator and shows the same short
     * error toast as a failed bump-up.
     */
    private static class ItemRepostErrorListener implements Response.ErrorListener {

        private final WeakReference<Activity> activityWeakReference;

        ItemRepostErrorListener(final Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {
            VolleyLog.d(AfterPostActivity.class.getSimpleName(), "Error: " + error.getMessage());
            final TrackedActivity activity;
            // Unlike the bump-up listeners, this only checks that the activity still exists, not
            // whether it is finishing.
            if ((activity = (TrackedActivity) this.activityWeakReference.get()) == null) {
                return;
            }

            activity.hideLoading();
            Toast.makeText(activity, R.string.MYSQ1F, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On a successful repost it hides the loading indicator and confirms with a toast; it posts no
     * update event and does not reload the item.
     */
    private static class ItemRepostResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;

        ItemRepostResponseListener(final Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(final JSONObject response) {
            final TrackedActivity activity;
            if ((activity = (TrackedActivity) this.activityWeakReference.get()) == null) {
                return;
            }

            activity.hideLoading();
            Toast.makeText(activity, R.string.MAIL9A, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the connection before checking the item, so with no connection the user sees the
     * connection message even when there is no item.
     */
    private void repostItem() {
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(this, InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.item == null) {
            Toast.makeText(this, R.string.MYSQ1F, Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading();
        final RequestBuilder requestBuilder = new RequestBuilder(Request.Method.POST,
                ApiUrls.INSTANCE.getRepostUrl(this.item.getLongID()),
                new ItemRepostResponseListener(this),
                new ItemRepostErrorListener(this));
        requestBuilder.enqueue();
    }

    /**
     * Fills the template's placeholders in order: ":1" becomes the title and ":2" the post URL, so
     * a template "Look at :1 on :2" becomes "Look at Bike on " plus the URL. With no item it
     * returns an empty string.
     */
    @Override
    public String getShareMessage() {
        if (this.item == null) {
            return "";
        } else {
            return getString(R.string.M5HYF2).replace(":1", this.item.getTitle())
                    .replace(":2", this.item.getPostUrl());
        }
    }

    /**
     * Delivered on the main thread, so the reload request and the loading indicator start from the
     * UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdUpdateEvent(final MyAdsUpdateEvent event) {
        // Events for other listings are ignored; the long ids are compared with equals, so they
        // must be of the same type to match.
        if (!event.adLongId.equals(this.item.getLongID())) {
            return;
        }

        // Fetches the listing again by its long id; the response listener replaces the item and
        // rebuilds the whole screen.
        final RequestBuilder requestBuilder = new RequestBuilder(Request.Method.GET,
                ApiUrls.INSTANCE.getItemsUrl(event.adLongId), new ItemResponseListener(this), new ItemErrorListener(this));
        requestBuilder.enqueue();
        showLoading();
    }

    /**
     * On a failed reload it only logs the error and hides the loading indicator, leaving the
     * screen showing the old item.
     */
    private static class ItemErrorListener implements Response.ErrorListener {

        private final WeakReference<Activity> activityWeakReference;

        ItemErrorListener(final Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(final VolleyError error) {

            VolleyLog.d(AfterPostActivity.class.getSimpleName(), "Error: " + error.getMessage());

            final ItemMessagesActivity activity;
            if ((activity = (ItemMessagesActivity) this.activityWeakReference.get()) == null) {
                return;
            }

            // Exceptions thrown while hiding the loading indicator are printed instead of passed
            // on, so a late callback cannot crash the app.
            try {
                activity.hideLoading();
            } catch (IllegalStateException | IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the item with the server's copy and rebuilds everything that depends on it: the
     * view, the click actions and the options menu.
     */
    private static class ItemResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;

        ItemResponseListener(final Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(final JSONObject response) {
            final ItemMessagesActivity activity;
            if ((activity = (ItemMessagesActivity) this.activityWeakReference.get()) == null
                    || activity.isFinishing()) {
                return;
            }

            // The JSONObject is turned back into a string and parsed into an ApiItem, so after a
            // reload setStatus always takes the ApiItem path and shows the status text.
            activity.item = new Gson().fromJson(new JsonParser().parse(response.toString()), ApiItem.class);
            activity.loadView();
            activity.setListeners();
            activity.invalidateOptionsMenu();

            try {
                activity.hideLoading();
            } catch (IllegalStateException | IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On a failed delete it only logs the error and hides the loading indicator; the user gets no
     * toast and the screen stays open.
     */
    private static class ItemDeletionErrorListener implements Response.ErrorListener {

        private final WeakReference<Activity> activityWeakReference;

        ItemDeletionErrorListener(final Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.d(ItemMessagesActivity.class.getSimpleName(), "Error: " + error.getMessage());

            if (this.activityWeakReference.get() == null) {
                return;
            }
            ((TrackedActivity) this.activityWeakReference.get()).hideLoading();
        }
    }

    /**
     * On a successful delete it hides the loading indicator, shows a long toast, asks the login
     * manager to fetch and save the user, posts a MyAdsUpdateEvent for the deleted listing and
     * closes the screen.
     */
    private static class ItemDeletionResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;

        ItemDeletionResponseListener(final Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(final JSONObject response) {
            if (this.activityWeakReference.get() == null) {
                return;
            }

            // Unlike the other listeners this does not check isFinishing; it reads the weak
            // reference again for each step after the first null check.
            final ItemMessagesActivity activity = (ItemMessagesActivity) this.activityWeakReference.get();
            ((TrackedActivity) this.activityWeakReference.get()).hideLoading();
            Toast.makeText(this.activityWeakReference.get(),
                    R.string.MGBH4B, Toast.LENGTH_LONG).show();
            ((BaseApplication) activity.getApplication()).getLoginManager().getUserAndSave();
            // This event goes through EventBus.getDefault and is posted before finish, while the
            // activity's item is still readable.
            EventBus.getDefault().post(new MyAdsUpdateEvent(((ItemMessagesActivity) this.activityWeakReference.get()).item.getLongID()));
            activity.finish();
        }
    }

    /**
     * Only the generic share message is built here; this and the other channel-specific Shareable
     * methods return null.
     */
    @Override
    public String getFacebookShareMessage(@Nullable String itemName) {
        return null;
    }

    @Override
    public String getEmailShareMessageSubject(@Nullable String itemName) {
        return null;
    }

    @Override
    public String getEmailShareMessageBody(@Nullable String itemName) {
        return null;
    }

    /**
     * Gives the share helper this activity to launch the share flow from.
     */
    @Override
    public Activity getSharingActivity() {
        return this;
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        return null;
    }

    @Override
    public String getTwitterShareMessage(@Nullable String itemName) {
        return null;
    }

    @Override
    public String getWhatsappShareMessage(@Nullable String itemName) {
        return null;
    }

    @Override
    public String getMessengerShareMessage(@Nullable String itemName) {
        return null;
    }
}
