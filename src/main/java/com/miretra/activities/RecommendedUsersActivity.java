/*
 * Lists the users returned by the server's recommended path and lets the user follow all of them
 * with one tap. onCreate binds the adapter to the recommendedUsers list, hides the invite button
 * and starts the request. showUsers then refills that same list and shows either the invite button
 * or the follow-all footer, depending on whether the list is empty. The follow-all footer needs a
 * logged user; without one, the follows are put off to a login callback that also closes the login
 * screen.
 */
package com.miretra.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.adapters.RecommendedUsersAdapter;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * People the server recommends to follow, each with a follow button and a few of their items, and
 * a footer that follows all of them. With nobody to recommend, the invite button is shown.
 */
public class RecommendedUsersActivity extends TrackedActivity {

    private static final String TAG = "RecommendedUsers";
    private static final String RECOMMENDED_USERS_PATH = "recommended";

    /**
     * The adapter is given this list object, so showUsers clears and refills it rather than
     * assigning a new list, and calls notifyDataSetChanged after each change.
     */
    private final ArrayList<User> recommendedUsers = new ArrayList<>();
    private RecommendedUsersAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friends);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adapter = new RecommendedUsersAdapter(this, recommendedUsers);
        ((ListView) findViewById(R.id.recommended_users_listview)).setAdapter(adapter);
        // Hidden until an answer arrives; showUsers then shows either this button or the
        // follow-all footer.
        findViewById(R.id.no_friends_button).setVisibility(View.GONE);

        setListeners();
        requestRecommendedUsers();
    }

    private void setListeners() {
        findViewById(R.id.follow_everyone_footer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is loaded yet, or nobody was recommended: no login prompt is shown and
                // no request is sent.
                if (recommendedUsers.isEmpty()) {
                    return;
                }
                if (getLoginManager().isUserLogged()) {
                    followEveryone();
                } else {
                    // The follows run once the login completes, and the login screen is closed.
                    getLoginManager().setOnLoginCompletedCallback(new OnLoginCompletedCallback() {
                        @Override
                        public void call(Context context) {
                            followEveryone();
                            if (context instanceof MiretraLoginActivity) {
                                ((MiretraLoginActivity) context).finish();
                            }
                        }
                    });
                    // The callback is registered before the login screen starts, so it is already
                    // in place when the login completes.
                    startActivity(new Intent(RecommendedUsersActivity.this, MiretraLoginActivity.class));
                }
            }
        });

        findViewById(R.id.no_friends_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecommendedUsersActivity.this, InviteActivity.class);
                intent.putExtra("command", 0);
                startActivity(intent);
            }
        });
    }

    private void requestRecommendedUsers() {
        showLoading();
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getUserUrl(RECOMMENDED_USERS_PATH), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                hideLoading();
                // Stays null when the body has no "users" array; showUsers treats null the same as
                // an empty list.
                List<User> users = null;
                try {
                    Type listType = new TypeToken<List<User>>() {}.getType();
                    // The TypeToken carries the generic List<User> type that Gson needs to build
                    // User objects from the array's JSON text.
                    users = new Gson().fromJson(response.getJSONArray("users").toString(), listType);
                } catch (JSONException e) {
                    Log.e(TAG, "no users in the response");
                }
                showUsers(users);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideLoading();
                Log.e(TAG, String.valueOf(error.getMessage()));
                // A failed request ends in the empty state, which shows the invite button.
                showUsers(null);
            }
        }).enqueue();
    }

    private void showUsers(List<User> users) {
        // The answer can arrive after the screen was closed; the views are then left alone.
        if (isFinishing()) {
            return;
        }
        recommendedUsers.clear();
        if (users != null) {
            recommendedUsers.addAll(users);
        }
        adapter.notifyDataSetChanged();
        // Example: 3 users show the footer and hide the invite button; 0 users, or a failed
        // request, do the reverse.
        boolean empty = recommendedUsers.isEmpty();
        findViewById(R.id.no_friends_button).setVisibility(empty ? View.VISIBLE : View.GONE);
        findViewById(R.id.follow_everyone_footer).setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * Each user is marked as followed when the request is queued; a failed request is only
     * logged.
     */
    private void followEveryone() {
        for (User user : recommendedUsers) {
            // Users already marked as followed are skipped, so a second tap sends no request for
            // anyone marked by the first.
            if (user.amIFollowing()) {
                continue;
            }
            new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getFollowUrl(user.getUserID()), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "follow failed: " + error.getMessage());
                }
            }).enqueue();
            user.setFollowing(true);
        }
        // Runs right after the requests are queued, not after they are answered.
        getLoginManager().getUserAndSave();
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }
}
