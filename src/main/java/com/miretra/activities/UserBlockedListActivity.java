/*
 * Shows the user's blocked list by issuing one GET request when the screen is created, with a
 * modal progress dialog up while it runs. On success the "users" array is converted by Gson into
 * User objects and given to UsersBlockedListAdapter. A missing "users" array and a network error
 * both just dismiss the dialog, leaving the list empty.
 */
package com.miretra.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.adapters.UsersBlockedListAdapter;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Display a list of users blocked by the current user.
 * The blocked users are fetched from the server.
 */
public class UserBlockedListActivity extends TrackedActivity {

    private static final String TAG = "UserBlockedList";
    private List<User> userList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_blocked_list);
        setList();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void setList() {
        final ListView list = findViewById(R.id.user_blocked_list);
        // The empty view appears whenever the list has no adapter or no rows, so it also shows
        // behind the dialog while loading and after any failure.
        list.setEmptyView(findViewById(R.id.no_blocked_users_message));
        // Local to this call and captured by both listeners; every exit path of either callback
        // cancels it.
        final ProgressDialog mConnectionProgressDialog = new ProgressDialog(this, R.style.Theme_MyDialog);
        mConnectionProgressDialog.setMessage("");
        mConnectionProgressDialog.setCanceledOnTouchOutside(false);
        mConnectionProgressDialog.show();

        RequestBuilder builder = new RequestBuilder
                (Request.Method.GET, ApiUrls.INSTANCE.getUsersBlockedURL(), new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        JSONArray userBlocked;
                        try {
                            // getJSONArray throws when "users" is missing or is not an array, and
                            // the early return then leaves the list without an adapter.
                            userBlocked = response.getJSONArray("users");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            mConnectionProgressDialog.cancel();
                            return;
                        }

                        // TypeToken keeps the generic element type so that Gson builds User
                        // instances rather than untyped maps.
                        Type listType = new TypeToken<List<User>>() {
                        }.getType();
                        userList = new Gson().fromJson(new JsonParser().parse(userBlocked.toString()), listType);

                        ListAdapter adapter = new UsersBlockedListAdapter(UserBlockedListActivity.this, userList);
                        list.setAdapter(adapter);
                        mConnectionProgressDialog.cancel();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only logged and the dialog dismissed; the user gets no message beyond the empty
                // view.
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                mConnectionProgressDialog.cancel();

            }
        });
        builder.enqueue();
    }

    /*******************************************************************
     * Menu Bar
     * ******************************************************************
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
