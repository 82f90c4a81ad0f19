/*
 * Shows a summary of an item the user has just posted and offers done, close, share and
 * post-another actions, with an optional automatic Facebook post. The summary uses the first
 * picked photo, the user's picture, and the title and price from the launching intent. The post id
 * can come in the intent or later through an ItemPublishedEvent delivered to setPostID; share
 * requests made before it is known are kept in two flags and replayed when the event arrives.
 * Either share path fetches the item by id with a Volley GET, maps the JSON to an ApiItem with
 * Gson and stores it in mItem, then hands it to ShareHelper or posts it to Facebook in the
 * background. Facebook login results reach their callbacks only because onActivityResult forwards
 * them to fbCallbackManager.
 */
package com.miretra.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.instantapps.InstantApps;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.miretra.BaseApplication;
import com.miretra.events.ItemPublishedEvent;
import com.miretra.interfaces.Shareable;
import com.miretra.models.ApiItem;
import com.miretra.models.ImageHolder;
import com.miretra.models.Item;
import com.miretra.post.R;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.PhotosPostAdManager;
import com.miretra.utils.ShareHelper;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Implements Shareable; the share path passes this activity, together with the fetched item, to
 * ShareHelper.shareItem.
 */
public class AfterPostActivity extends TrackedActivity implements Shareable {

    /**
     * Intent extra keys read in onCreate; title and price are displayed as given, and SHARE_ON_FB
     * defaults to false when absent.
     */
    public static final String ITEM_TITLE = "title";
    public static final String ITEM_PRICE = "price";
    public static final String ITEM_PIC_PATH = "picPath";
    public static final String POST_ID = "postId";
    public static final String SHARE_ON_FB = "postOnFacebook";
    private String title;
    private String price;
    /**
     * Null until the intent supplies it or setPostID receives a non-null id from the published
     * event; both the share button and the background share wait on it.
     */
    private String postId;
    /**
     * Set only after a successful item fetch; getShareMessage dereferences it, so share text can
     * be built only once one of the response listeners has run.
     */
    private ApiItem mItem;

    private final int VERIFICATION_REQ_CODE = 1;
    /**
     * Set when the share button is pressed before postId is known; setPostID clears it and starts
     * the fetch-and-share.
     */
    private boolean isSharePending = false;
    /**
     * Set in onCreate when a Facebook post is requested but no id has arrived yet; setPostID
     * clears it and starts the background share.
     */
    private boolean isBackgroundSharePending = false;
    private boolean isDonePending = false;

    private boolean postOnFacebook;
    /**
     * Created in onCreate, before any login can start; onActivityResult feeds it the results so
     * that the login callback registered in shareItemOnFacebookBackground fires.
     */
    private CallbackManager fbCallbackManager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_post);
        fbCallbackManager = CallbackManager.Factory.create();
        title = getIntent().getStringExtra(ITEM_TITLE);
        price = getIntent().getStringExtra(ITEM_PRICE);
        postId = getIntent().getStringExtra(POST_ID);
        postOnFacebook = getIntent().getBooleanExtra(SHARE_ON_FB, false);
        PhotosPostAdManager photosPostAdManager = PhotosPostAdManager.getInstance();
        List<ImageHolder> images = photosPostAdManager.getImages();
        // The photos come from the shared PhotosPostAdManager, not from the intent; with a null or
        // empty list the picture view is removed from the layout (GONE) rather than left blank.
        if(images != null && !images.isEmpty()) {
            ImageHolder firstImage = images.get(0);
            ImageView mainImage = findViewById(R.id.item_main_picture);
            firstImage.loadImageView(mainImage);
        } else {
            findViewById(R.id.item_main_picture).setVisibility(View.GONE);
        }

        ImageView userImg = findViewById(R.id.item_user_pic);
        ((BaseApplication) getApplication()).getLoginManager().getUser().loadUserImage(userImg);

        ((TextView) findViewById(R.id.item_title)).setText(title);
        ((TextView) findViewById(R.id.item_price)).setText(price);

        // With an id already known the Facebook post starts right away; otherwise a loading
        // indicator stays up until the event arrives.
        if (postOnFacebook){
            if (postId != null) {
                facebookBackgroundShare(postId);
            } else {
                showLoading();
                isBackgroundSharePending = true; // share once the published event delivers the postId
            }
        }
        setListeners();
    }

    public void setItem(ApiItem item){
        this.mItem = item;
    }

    /**
     * Receives the publish result from the event bus. A null id shows an error toast and leaves
     * both pending flags set, so a later event that carries an id still runs the queued shares.
     * Each flag is cleared before its request starts, so a repeated event does not replay it; if
     * both flags are set, two separate item fetches are enqueued.
     */
    @Subscribe
    public void setPostID(ItemPublishedEvent itemEvent) {
        if(itemEvent.postId == null) {
            Toast.makeText(getApplicationContext(), com.miretra.base.R.string.MYSQ1F, Toast.LENGTH_LONG).show();
            return;
        }
        postId = itemEvent.postId;
        if (isSharePending){
            isSharePending = false;
            requestPostAndShare(itemEvent.postId);
        }
        if (isBackgroundSharePending){
            isBackgroundSharePending = false;
            facebookBackgroundShare(itemEvent.postId);
        }
    }

    private void setListeners() {
        (findViewById(R.id.btn_done)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        (findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        (findViewById(R.id.btn_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the id arrives the press is only recorded and the fetch runs from
                // setPostID; repeated presses still lead to a single share.
                if (postId == null) {
                    isSharePending = true;
                } else {
                    requestPostAndShare(postId);
                }
            }
        });
        (findViewById(R.id.btn_post_another)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the main app screen by explicit component name with openInPostAd set, then
                // finishes so this summary leaves the back stack.
                Intent i = new Intent();
                i.setComponent(new ComponentName("com.miretra", "com.miretra.activities.MainActivityWithFooter"));
                i.putExtra("openInPostAd", true);
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Back goes through done, so it opens the main screen instead of simply popping this activity.
     */
    @Override
    public void onBackPressed() {
        done();
    }

    /**
     * Instant apps go to MainActivity and installed apps to MainActivityWithFooter; both are
     * addressed by explicit component name, and this activity finishes afterwards.
     */
    private void done() {
        Intent i = new Intent();
        if (InstantApps.isInstantApp(this)) {
            i.setComponent(new ComponentName("com.miretra", "com.miretra.activities.MainActivity"));
        } else {
            i.setComponent(new ComponentName("com.miretra", "com.miretra.activities.MainActivityWithFooter"));
        }
        startActivity(i);
        finish();
    }

    /**
     * The connectivity check runs before the null check, so with no connection the toast shows
     * even for a null id. The loading indicator shown here is hidden by whichever listener fires.
     */
    private void facebookBackgroundShare(String id) {
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(this, InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == null)
            return;

        showLoading();
        Log.e("POSTID", "id recibido: " + id);
        RequestBuilder requestBuilder = new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getItemsUrl(id), new RequestToBackgroundShareResponseListener(this), new RequestToBackgroundShareErrorListener(this));
        requestBuilder.enqueue();
    }

    /**
     * Static with a weak reference, so a queued request does not keep a finished activity alive;
     * if the activity has been collected, the response is dropped. The cast holds because these
     * listeners are constructed only with this activity.
     */
    private static class RequestToBackgroundShareResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;

        public RequestToBackgroundShareResponseListener(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onResponse(JSONObject response) {
            AfterPostActivity afterPostActivity = (AfterPostActivity) activityWeakReference.get();
            if (afterPostActivity == null)
                return;
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            // The response is turned back into text and reparsed as a Gson tree before mapping to
            // ApiItem; JSON fields with no matching ApiItem field are ignored by Gson.
            JsonElement mJson = parser.parse(response.toString());
            ApiItem item = gson.fromJson(mJson, ApiItem.class);
            afterPostActivity.setItem(item);
            afterPostActivity.shareItemOnFacebookBackground(item);
            // The activity may already be finishing when the response lands, so failures from
            // hiding the loader are only printed.
            try {
                afterPostActivity.hideLoading();
            } catch (IllegalStateException | IllegalArgumentException| NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On error it logs the Volley message, shows a generic error toast and hides the loader; no
     * item is stored, so mItem keeps its previous value.
     */
    private static class RequestToBackgroundShareErrorListener implements Response.ErrorListener {

        private final WeakReference<Activity> activityWeakReference;

        public RequestToBackgroundShareErrorListener(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.d(AfterPostActivity.class.getSimpleName(), "Error: " + error.getMessage());
            AfterPostActivity afterPostActivity = (AfterPostActivity) activityWeakReference.get();
            if (afterPostActivity == null)
                return;
            Toast.makeText(afterPostActivity, com.miretra.base.R.string.MYSQ1F, Toast.LENGTH_LONG).show();
            try {
                afterPostActivity.hideLoading();
            } catch (IllegalStateException | IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a link share from the item's short id. A current, unexpired token that already holds
     * publish_actions posts straight away through BaseApplication. Otherwise a login callback is
     * registered and a publish-permission login is started, and the post happens in onSuccess once
     * the result comes back through onActivityResult. Cancel and error post nothing, and a new
     * callback is registered on the LoginManager singleton on each call.
     */
    private void shareItemOnFacebookBackground(Item item) {
        Log.d(getClass().getSimpleName(), "Facebook shareOnBackground");
        ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("https://miretra.com/item/"+ item.getShortID()))
                .build();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null
                && !accessToken.isExpired()
                && accessToken.getPermissions().contains("publish_actions")) {
            ((BaseApplication)getApplication()).backgroundPostToFacebook(shareLinkContent);
        } else {
            LoginManager.getInstance().registerCallback(getFacebookCallbackManager(), new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    ((BaseApplication)getApplication()).backgroundPostToFacebook(shareLinkContent);
                }

                @Override
                public void onCancel() {
                    //do nothing
                }

                @Override
                public void onError(FacebookException e) {
                    //do nothing
                }
            });
            LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
        }
    }

    /**
     * Same guards and fetch as facebookBackgroundShare, but the fetched item is handed to
     * ShareHelper with this activity as the Shareable.
     */
    protected void requestPostAndShare(String id) {
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(this, InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == null) {
            return;
        }

        showLoading();
        Log.e("POSTID", "id recibido: " + id);
        RequestBuilder requestBuilder = new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getItemsUrl(id), new RequestToShareResponseListener(this), new RequestToShareErrorListener(this));
        requestBuilder.enqueue();
    }

    private static class RequestToShareResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;

        public RequestToShareResponseListener(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override

        public void onResponse(JSONObject response) {
            // The weak reference is read once and held in a local for the uses below.
            AfterPostActivity afterPostActivity = (AfterPostActivity) activityWeakReference.get();
            if (afterPostActivity == null)
                return;
            Gson gson = new Gson();
            JsonParser parser = new JsonParser();
            JsonElement mJson = parser.parse(response.toString());
            ApiItem item = gson.fromJson(mJson, ApiItem.class);
            afterPostActivity.setItem(item);

            ShareHelper.getInstance().shareItem(afterPostActivity, item);
            try {
                afterPostActivity.hideLoading();
            } catch (IllegalStateException | IllegalArgumentException| NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same handling as the background-share error listener: log, generic toast, hide the loader.
     */
    private static class RequestToShareErrorListener implements Response.ErrorListener {

        private final WeakReference<Activity> activityWeakReference;

        public RequestToShareErrorListener(Activity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.d(AfterPostActivity.class.getSimpleName(), "Error: " + error.getMessage());
            AfterPostActivity afterPostActivity = (AfterPostActivity) activityWeakReference.get();
            if (afterPostActivity == null)
                return;
            Toast.makeText(afterPostActivity, com.miretra.base.R.string.MYSQ1F, Toast.LENGTH_LONG).show();
            try {
                afterPostActivity.hideLoading();
            } catch (IllegalStateException | IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must forward to fbCallbackManager, or the Facebook login started in
     * shareItemOnFacebookBackground never reaches its callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        return fbCallbackManager;
    }

    @Override
    public Activity getSharingActivity() {
        return this;
    }

    /**
     * Fills the ":1" and ":2" placeholders of a string resource with the item title and its share
     * URL; for example, a template ":1 - :2" with the title "Bike" gives "Bike - " followed by the
     * URL. Throws if mItem is still null.
     */
    @Override
    public String getShareMessage() {
        return getResources()
                .getString(com.miretra.base.R.string.MLV5HV)
                .replace(":1", mItem.getTitle())
                .replace(":2",ShareHelper.getInstance().getMiretraItemShareUrl(mItem));
    }
    /**
     * Every channel-specific message from here on returns null whatever the argument, so
     * getShareMessage is the only text this activity supplies.
     */
    @Override
    public String getEmailShareMessageSubject(@Nullable String currency) {
        return null;
    }

    @Override
    public String getEmailShareMessageBody(@Nullable String currency) {
        return null;
    }

    @Override
    public String getFacebookShareMessage(@Nullable String shortId) {
        return null;
    }

    @Override
    public String getTwitterShareMessage(@Nullable String shortId) {
        return null;
    }

    @Override
    public String getWhatsappShareMessage(@Nullable String shortId) {
        return null;
    }

    @Override
    public String getMessengerShareMessage(@Nullable String shortId) {
        return null;
    }
}
