package com.miretra.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.miretra.BaseApplication;
import com.miretra.MiretraApplication;
import com.miretra.R;
import com.miretra.adapters.PostAdOfferDownStagesAdapter;
import com.miretra.constants.CurrencyConstants;
import com.miretra.events.ItemPublishedEvent;
import com.miretra.events.MyAdsUpdateEvent;
import com.miretra.events.TaxonomyPredictionEvent;
import com.miretra.fragments.PostAdStage1Fragment;
import com.miretra.fragments.PostAdStage2Fragment;
import com.miretra.fragments.PostAdStage3Fragment;
import com.miretra.fragments.PostAdStage4Fragment;
import com.miretra.fragments.TaxonomyPredictionsDialog;
import com.miretra.interfaces.LocationPermissionRequestInterface;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.interfaces.PostAdFragmentState;
import com.miretra.models.ImageHolder;
import com.miretra.models.Item;
import com.miretra.models.TaxonomyPrediction;
import com.miretra.services.ItemEditionService;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.PhotosPostAdManager;
import com.miretra.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Post-an-item form, one stage per page: photos (PostAdStage1Fragment), title (stage 2), price
 * and currency (stage 3), then description, category, attributes and location (stage 4). Each
 * stage's data is collected when the user moves on; the last stage publishes the item with
 * POST items, or, in edition mode (extra "itemForEdition"), updates it through
 * ItemEditionService. The photos are those held by PhotosPostAdManager.
 * <p>
 * Extras: "taxonomyID" (int) and "startedWithTaxonomy" when the user chose the category first,
 * "cameraUsed", "itemForEdition" (Item) to edit an item, and "retry data" (the collected data of a
 * failed upload, sent again at once).
 */
public class PostAdActivity extends TrackedActivity implements LocationPermissionRequestInterface {

    private static final String TAG = "PostAdActivity";

    /**
     * Id of the notification that reports a failed upload; RetryPostUploadActivity cancels it.
     */
    public static final int NOTIF_ID = 7231;

    public static final String ITEM_FOR_EDITION = "itemForEdition";
    public static final String RETRY_DATA = "retry data";
    public static final String TAXONOMY_ID = "taxonomyID";
    public static final String STARTED_WITH_TAXONOMY = "startedWithTaxonomy";
    public static final String CAMERA_USED = "cameraUsed";

    private static final int LOCATION_PERMISSIONS_REQUEST = 5;
    private static final String POST_DATA_COLLECTED = "postDataCollected";
    // Large photo uploads can take long.
    private static final int UPLOAD_TIMEOUT_MS = 180 * 1000;

    private ViewPager stagesPager;
    private final List<PostAdFragmentState> stages = new ArrayList<>();
    private PostAdStage4Fragment lastStage;
    private Bundle postDataCollected = new Bundle();
    private Item itemForEdition;
    private TaxonomyPrediction predictionToShow;
    private boolean itemLocationLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_ad);

        itemForEdition = (Item) getIntent().getSerializableExtra(ITEM_FOR_EDITION);
        if (getIntent().hasExtra(TAXONOMY_ID)) {
            postDataCollected.putInt(TAXONOMY_ID, getIntent().getIntExtra(TAXONOMY_ID, 1));
        }
        postDataCollected.putBoolean(CAMERA_USED, getIntent().getBooleanExtra(CAMERA_USED, false));

        // A failed upload is sent again as it was, with the photos still held by the manager.
        Bundle retryData = getIntent().getBundleExtra(RETRY_DATA);
        if (retryData != null) {
            postDataCollected.putAll(retryData);
            publish();
            return;
        }

        if (savedInstanceState != null && savedInstanceState.getBundle(POST_DATA_COLLECTED) != null) {
            postDataCollected.putAll(savedInstanceState.getBundle(POST_DATA_COLLECTED));
        }
        setupStages();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle(POST_DATA_COLLECTED, postDataCollected);
    }

    private <T extends Fragment> T findRestoredStage(Class<T> stageClass) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (stageClass.isInstance(fragment)) {
                return stageClass.cast(fragment);
            }
        }
        return null;
    }

    private void setupStages() {
        PostAdStage1Fragment photosStage = findRestoredStage(PostAdStage1Fragment.class);
        // Stage 1 reports its taxonomyID argument when collecting, so the category chosen before
        // this screen must reach it that way.
        if (photosStage == null) {
            photosStage = new PostAdStage1Fragment();
        }
        if (photosStage.getArguments() == null && postDataCollected.containsKey(TAXONOMY_ID)) {
            Bundle arguments = new Bundle();
            arguments.putInt(TAXONOMY_ID, postDataCollected.getInt(TAXONOMY_ID));
            photosStage.setArguments(arguments);
        }
        lastStage = findRestoredStage(PostAdStage4Fragment.class);
        if (lastStage == null) {
            lastStage = new PostAdStage4Fragment();
        }
        PostAdStage2Fragment titleStage = findRestoredStage(PostAdStage2Fragment.class);
        PostAdStage3Fragment priceStage = findRestoredStage(PostAdStage3Fragment.class);
        stages.add(photosStage);
        stages.add(titleStage != null ? titleStage : new PostAdStage2Fragment());
        stages.add(priceStage != null ? priceStage : new PostAdStage3Fragment());
        stages.add(lastStage);

        stagesPager = new StagesPager(this);
        stagesPager.setId(R.id.viewpager);
        ((ViewGroup) findViewById(R.id.frame_container)).addView(stagesPager,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Every stage is created at once, so the last one is registered on the bus for the
        // category prediction that arrives while the user is on an earlier stage.
        stagesPager.setOffscreenPageLimit(stages.size() - 1);
        stagesPager.setAdapter(new PostAdOfferDownStagesAdapter(getSupportFragmentManager(), stages));
    }

    public boolean isEditionMode() {
        return itemForEdition != null;
    }

    public Item getItemForEdition() {
        return itemForEdition;
    }

    /**
     * Everything the stages have collected so far, merged in stage order.
     */
    public Bundle getPostDataCollected() {
        return postDataCollected;
    }

    public boolean isStartedWithTaxonomy() {
        return getIntent().getBooleanExtra(STARTED_WITH_TAXONOMY, false);
    }

    /**
     * Collects the current stage and moves to the next one, or publishes after the last one. A
     * stage whose required data is missing shows its own error and stays.
     */
    public void goToNextStage() {
        int current = stagesPager.getCurrentItem();
        PostAdFragmentState stage = stages.get(current);
        if (!stage.isMandatoryDataFulfilled()) {
            return;
        }
        postDataCollected.putAll(stage.gatherData());
        hideKeyboard();

        if (current == stages.size() - 1) {
            publish();
            return;
        }

        // The category is predicted from the title once it is known.
        if (stage instanceof PostAdStage2Fragment && !isEditionMode()) {
            requestTaxonomyPrediction(postDataCollected.getString("title"));
        }

        int next = current + 1;
        stagesPager.setCurrentItem(next);
        stages.get(next).loadData();
        if (stages.get(next) == lastStage) {
            onLastStageShown();
        }
    }

    public void backToPreviousStage() {
        int current = stagesPager == null ? 0 : stagesPager.getCurrentItem();
        if (current == 0) {
            finish();
        } else {
            stagesPager.setCurrentItem(current - 1);
            stages.get(current - 1).loadData();
        }
    }

    @Override
    public void onBackPressed() {
        backToPreviousStage();
    }

    private void onLastStageShown() {
        if (isEditionMode() && !itemLocationLoaded) {
            itemLocationLoaded = true;
            lastStage.loadItemLocation(itemForEdition);
        }
        if (predictionToShow != null) {
            showPredictionsDialog(predictionToShow);
            predictionToShow = null;
        }
    }

    /**
     * Several suggested categories are offered in a dialog, shown when the last stage is on
     * screen.
     */
    public void setPredictionsDialogToShow(TaxonomyPrediction prediction) {
        if (stagesPager != null && stages.get(stagesPager.getCurrentItem()) == lastStage) {
            showPredictionsDialog(prediction);
        } else {
            predictionToShow = prediction;
        }
    }

    private void showPredictionsDialog(TaxonomyPrediction prediction) {
        TaxonomyPredictionsDialog dialog = TaxonomyPredictionsDialog.newInstance(prediction);
        dialog.setPredictionSelectedListener(lastStage);
        dialog.show(getSupportFragmentManager(), TaxonomyPredictionsDialog.class.getSimpleName());
    }

    /**
     * The answer ({main, others}) goes to the last stage as a TaxonomyPredictionEvent; a failure
     * leaves the category to the user.
     */
    private void requestTaxonomyPrediction(String title) {
        Map<String, String> params = new HashMap<>();
        params.put("title", title == null ? "" : title);
        new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getCategoryPredictionUrl(), params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                TaxonomyPrediction prediction = new Gson().fromJson(response.toString(), TaxonomyPrediction.class);
                EventBus.getDefault().post(new TaxonomyPredictionEvent(prediction));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "no category prediction: " + error.getMessage());
            }
        }).enqueue();
    }

    /**
     * Asks for the fine location permission unless the user refused it before; with force the
     * question is asked anyway. Once granted, the last stage takes the device location.
     */
    @Override
    public void requestLocationPermissions(boolean force) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lastStage.toggleAutoLocation();
        } else if (force || !PreferencesManager.INSTANCE.read().getBoolean("locationPermissionRejected", false)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSIONS_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSIONS_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                lastStage.toggleAutoLocation();
            } else {
                PreferencesManager.INSTANCE.edit().putBoolean("locationPermissionRejected", true).apply();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The last stage starts the location settings prompt from this activity.
        if (requestCode == PostAdStage4Fragment.REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK && lastStage != null) {
            lastStage.checkLocationSettings();
        }
    }

    /**
     * A new item needs a logged user: the login screen opens first and publishing resumes once it
     * completes. An edition goes to ItemEditionService and this screen closes with RESULT_OK.
     */
    private void publish() {
        if (isEditionMode()) {
            Intent editIntent = new Intent(this, ItemEditionService.class);
            editIntent.putExtra(ItemEditionService.EXTRA_ITEM_ID, itemForEdition.getLongID());
            editIntent.putExtra(ItemEditionService.EXTRA_REQUEST_PARAMS, getRequestParams());
            startService(editIntent);
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (!getLoginManager().isUserLogged()) {
            getLoginManager().setOnLoginCompletedCallback(new OnLoginCompletedCallback() {
                @Override
                public void call(Context context) {
                    publish();
                }
            });
            Intent loginIntent = new Intent(this, MiretraLoginActivity.class);
            loginIntent.putExtra("fromPublisher", true);
            startActivity(loginIntent);
            return;
        }

        final HashMap<String, String> params = getRequestParams();
        if (PreferencesManager.INSTANCE.read().getBoolean("EscrowVisibility", false)) {
            params.put("stripeEnabled", "true");
        }

        // The result screen opens at once; it gets the item id through ItemPublishedEvent.
        Intent afterPost = new Intent(this, AfterPostActivity.class);
        afterPost.putExtra(AfterPostActivity.ITEM_TITLE, postDataCollected.getString("title"));
        afterPost.putExtra(AfterPostActivity.ITEM_PRICE, CurrencyConstants.formatPrice(
                postDataCollected.getString("price"), postDataCollected.getString("currency")));
        afterPost.putExtra(AfterPostActivity.SHARE_ON_FB, postDataCollected.getBoolean("postOnFacebook", false));
        startActivity(afterPost);

        new PostUploadTask(BaseApplication.getContext(), new Bundle(postDataCollected)).execute(params);
        finish();
    }

    /**
     * The collected data as the string fields of the items request: booleans as "1"/"0", lists and
     * the attributes map as JSON.
     */
    private HashMap<String, String> getRequestParams() {
        HashMap<String, String> params = new HashMap<>();
        for (String key : postDataCollected.keySet()) {
            Object value = postDataCollected.get(key);
            if (value == null) {
                continue;
            }
            if (value instanceof Boolean) {
                params.put(key, ((Boolean) value) ? "1" : "0");
            } else if (value instanceof List) {
                params.put(key, new JSONArray((List) value).toString());
            } else if (value instanceof Map) {
                params.put(key, new Gson().toJson(value));
            } else {
                params.put(key, String.valueOf(value));
            }
        }
        return params;
    }

    /**
     * A pager the user cannot swipe: the stages change only through their next and back buttons,
     * which collect and check each stage.
     */
    private static class StagesPager extends ViewPager {

        StagesPager(Context context) {
            super(context);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return false;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }

    /**
     * Encodes the photos off the main thread, then sends the item. It holds only the application
     * context, since this screen is closed by then. A failed upload leaves a notification that
     * opens RetryPostUploadActivity with the collected data.
     */
    private static class PostUploadTask extends AsyncTask<HashMap<String, String>, Void, HashMap<String, String>> {

        private final Context context;
        private final Bundle postData;

        PostUploadTask(Context context, Bundle postData) {
            this.context = context;
            this.postData = postData;
        }

        @Override
        protected HashMap<String, String> doInBackground(HashMap<String, String>... params) {
            HashMap<String, String> request = params[0];
            // Numbered image1, image2... in the order of the manager, skipping empty holders.
            int imageNumber = 1;
            for (ImageHolder imageHolder : new ArrayList<>(PhotosPostAdManager.getInstance().getImages())) {
                if (imageHolder == null) {
                    continue;
                }
                request.put("image" + imageNumber, imageHolder.toBase64());
                imageNumber++;
            }
            return request;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> request) {
            RequestBuilder requestBuilder = new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getItemsUrl(), request, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        String itemId = response.getString("id");
                        Log.d(TAG, "item published with id " + itemId);
                        EventBus.getDefault().post(new ItemPublishedEvent(itemId));
                        EventBus.getDefault().post(new MyAdsUpdateEvent(itemId));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        EventBus.getDefault().post(new ItemPublishedEvent(null));
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "item not published: " + error.getMessage());
                    EventBus.getDefault().post(new ItemPublishedEvent(null));
                    showRetryNotification();
                }
            });
            requestBuilder.setRetryPolicy(new DefaultRetryPolicy(UPLOAD_TIMEOUT_MS, 0, 1.0f));
            requestBuilder.enqueue();
        }

        private void showRetryNotification() {
            Intent retryIntent = new Intent(context, RetryPostUploadActivity.class);
            retryIntent.putExtra(RetryPostUploadActivity.POST_DATA, postData);
            retryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIF_ID, retryIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, MiretraApplication.ANDROID_CHANNEL_ID)
                    .setSmallIcon(R.drawable.logo_adoos_negativo)
                    .setContentTitle(postData.getString("title"))
                    .setContentText(context.getString(R.string.MYSQ1F))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIF_ID, builder.build());
            Toast.makeText(context, R.string.MYSQ1F, Toast.LENGTH_LONG).show();
        }
    }
}
