/*
 * Opens one item's detail screen in a fragment held by the application. The item id comes from a
 * deep-link URI or from a "postId" extra. When the intent already carries the item under
 * "postPreload", the fragment is shown at once. Otherwise the item is fetched from the API, and
 * the fragment is loaded when the reply arrives. If the reply arrives while the activity is
 * paused, the item is stored in the intent and a pending flag is set, and onResume then performs
 * the fragment transaction.
 */
package com.miretra.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.miretra.BaseApplication;
import com.miretra.base.R;
import com.miretra.fragments.DisplayAdFragment;
import com.miretra.models.ApiItem;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DisplayAdActivity extends TrackedActivity {

    /**
     * Set when a fetched item arrived while paused; cleared by every loadFragment call.
     */
    private boolean pendingFragmentTransaction = false;
    /**
     * Flipped by onPause and onResume so that a reply arriving in the background waits instead of
     * committing a fragment transaction.
     */
    private boolean inForeground = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_ad);
        showLoading();
        DisplayAdFragment fragment = ((BaseApplication) getApplication()).getDisplayAdOfferDownFragment();
        // Computed even on the preload path, where it is only used in the request branch.
        String itemId = getItemId();
        if (getIntent().hasExtra("postPreload")) {
            hideLoading();
            loadFragment(fragment, getDisplayAdArguments());
        } else {
            final Response.Listener<JSONObject> requestListener = new ItemRequestResponseListener(this, fragment, getDisplayAdArguments());
            final Response.ErrorListener errorListener = new ItemRequestErrorListener(this);
            String url = ApiUrls.INSTANCE.getItemsUrl(itemId);
            RequestBuilder request = new RequestBuilder(Request.Method.GET, url, requestListener, errorListener);
            request.enqueue();
        }
    }

    /**
     * Rebuilt from the intent on each call, so data saved into the intent shows up in later calls.
     * The taxonomy defaults to 1, and the three "ca_" keys are copied only when "ca_queryID" is
     * present.
     */
    private Bundle getDisplayAdArguments() {
        Intent intent = getIntent();
        Bundle b = new Bundle();
        b.putSerializable("postPreload", intent.getSerializableExtra("postPreload"));
        b.putString("postId", intent.getStringExtra("postId"));
        b.putBoolean("openContactDialog", intent.getBooleanExtra("openContactDialog", false));
        b.putBoolean("fromSearch", intent.getBooleanExtra("fromSearch", false));
        b.putString("query", intent.getStringExtra("query"));
        b.putInt("taxonomy", intent.getIntExtra("taxonomy", 1));
        b.putString("radius", intent.getStringExtra("radius"));
        if (intent.hasExtra("ca_queryID")) {
            b.putString("ca_queryID", intent.getStringExtra("ca_queryID"));
            b.putInt("ca_position", intent.getIntExtra("ca_position", 0));
            b.putString("ca_objectID", intent.getStringExtra("ca_objectID"));
        }
        return b;
    }

    private String getItemId() {
        Intent intent = getIntent();
        String id;
        Uri data = intent.getData();
        if (data != null) {
            if (data.toString().contains(".htm")) {
                // Slug URLs end with "-<short id>.htm"
                Pattern pattern = Pattern.compile("^.*-(\\d*)\\.htm");
                Matcher matcher = pattern.matcher(data.toString());
                if (matcher.find()) {
                    id = matcher.group(1);
                } else {
                    id = "";
                    // A .htm link without this pattern closes the screen; the empty id is still
                    // returned to onCreate.
                    finish();
                }
            } else {
                // Non-slug links carry the id as their last path segment.
                id = data.getLastPathSegment();
            }
        } else {
            id = intent.getStringExtra("postId");
        }
        return id;
    }

    private void loadFragment(Fragment fragment, Bundle arguments) {
        fragment.setArguments(arguments);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.display_ad_frame, fragment);
        transaction.commit();
        // Cleared here so onResume does not load the fragment a second time.
        pendingFragmentTransaction = false;
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
        if (pendingFragmentTransaction) {
            DisplayAdFragment fragment = ((BaseApplication) getApplication()).getDisplayAdOfferDownFragment();
            loadFragment(fragment, getDisplayAdArguments());
        }
    }

    private static class ItemRequestResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Activity> activityWeakReference;
        private Fragment fragment;
        private Bundle args;

        /**
         * The fragment and arguments are captured at request time; the arguments receive the
         * fetched item in onResume of the response.
         */
        public ItemRequestResponseListener(Activity activity, Fragment fragment, Bundle args) {
            this.args = args;
            this.activityWeakReference = new WeakReference<>(activity);
            this.fragment = fragment;
            if (this.fragment == null) {
                Log.e(DisplayAdActivity.class.getSimpleName(), "Constructor: fragmento nulo");
            }
        }

        @Override
        public void onResponse(JSONObject response) {
            DisplayAdActivity activity = (DisplayAdActivity) this.activityWeakReference.get();
            if (activity == null) {
                return;
            }
            JsonElement jelement = new JsonParser().parse(response.toString());
            ApiItem item = new Gson().fromJson(jelement, ApiItem.class);
            // The item goes into the captured arguments so the fragment starts with it preloaded.
            this.args.putSerializable("postPreload", item);
            activity.hideLoading();
            if (activity.inForeground) {
                activity.loadFragment(fragment, this.args);
            } else {
                // onResume builds the arguments from the intent again, so the item is kept there.
                activity.getIntent().putExtra("postPreload", item);
                activity.pendingFragmentTransaction = true;
            }
        }
    }

    private static class ItemRequestErrorListener implements Response.ErrorListener {

        private final WeakReference<Activity> activityWeakReference;

        public ItemRequestErrorListener(Activity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.d(getClass().getName(), "Error obteniendo item de la API");
            DisplayAdActivity activity = (DisplayAdActivity) activityWeakReference.get();
            if (activity == null) {
                return;
            }
            activity.hideLoading();
            activity.finish();
        }
    }
}
