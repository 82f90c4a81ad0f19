/*
 * Searches for users by a typed query and shows the outcome in a fragment container. The button
 * handler passes the query text to requestUsersByIdOrEmail and hides the keyboard. That method
 * shows a progress dialog and queues a GET carrying the query under SEARCH_REQUEST. The response's
 * users array is parsed into searchedUsers, and then setListView or showNoResultsMessage replaces
 * the fragment in searched_users_container. A network error also shows the no-results fragment,
 * and both listeners close the dialog.
 */
package com.miretra.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.fragments.NoResultsSearchUsersFragment;
import com.miretra.fragments.RequestedUsersFragment;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.HTTPRequester;
import com.miretra.sync.MiretraJsonObjectRequest;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity where you can search users by their id or email.
 */


@Deprecated
public class SearchUsersActivity extends TrackedActivity {
    /**
     * Query parameter name; the search text is sent under it as typed, including an empty string,
     * since no check is made.
     */
    public static final String SEARCH_REQUEST = "searchvalue";
    public static final String TAG = "RecommendedUsers";
    /**
     * Last parsed result; set to null when the users array cannot be read.
     */
    private ArrayList<User> searchedUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_users);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        this.setListeners();
    }

    private void setListeners() {
        Button search = (Button) this.findViewById(R.id.search_users_button);

        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                EditText searchStatement = (EditText) findViewById(R.id.search_users_query_edit_text);
                // The text is read when the button is tapped, so each tap searches the field's
                // current contents.
                requestUsersByIdOrEmail(searchStatement.getText().toString());

                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }


            }
        });
    }

    protected void requestUsersByIdOrEmail(String searchStatement) {
        // Local and final so that both listeners can close it; touching outside does not dismiss
        // it.
        final ProgressDialog mConnectionProgressDialog = new ProgressDialog(this, R.style.Theme_MyDialog);
        mConnectionProgressDialog.setMessage("");
        mConnectionProgressDialog.setCanceledOnTouchOutside(false);
        mConnectionProgressDialog.show();

        Map<String, String> requestParams = new HashMap<String, String>();
        requestParams.put(SEARCH_REQUEST, searchStatement);

        // As this is a GET, the parameters go into the URL through loadParams rather than into a
        // body.
        String url = ApiUrls.INSTANCE.getSearchUsersUrl();

        MiretraJsonObjectRequest jsObjRequest = new MiretraJsonObjectRequest(
                Request.Method.GET,
                ApiUrls.INSTANCE.loadParams(url, requestParams),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A TypeToken is needed so that Gson can deserialize a generic list of users
                        Type listType = new TypeToken<List<User>>() {
                        }.getType();
                        try {
                            // If "users" is missing, the exception is only printed and
                            // searchedUsers is cleared so no earlier result is shown.
                            searchedUsers = new Gson().fromJson(new JsonParser().parse(response.getJSONArray("users").toString()), listType);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            searchedUsers = null;
                        }

                        // An empty array and a parse failure both lead to the no-results fragment,
                        // e.g. a response whose users array is [] ends up here.
                        if (searchedUsers == null || searchedUsers.isEmpty())
                            showNoResultsMessage();
                        else {
                            setListView(searchedUsers);
                        }

                        try {

                            // Runs after the fragment swap; any exception from cancel is ignored,
                            // so it cannot stop the results from being shown.
                            mConnectionProgressDialog.cancel();
                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Error: " + error.getMessage());
                        // To the user, a failed request looks the same as a search with no
                        // matches.
                        showNoResultsMessage();
                        try {

                            mConnectionProgressDialog.cancel();
                        } catch (Exception e1) {
                        }
                    }
                });
        // Queued on the shared HTTPRequester queue; the listeners above run when it completes.
        HTTPRequester.INSTANCE.addToRequestQueue(jsObjRequest);
    }

    private void setListView(ArrayList<User> users) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        RequestedUsersFragment fragment = new RequestedUsersFragment();
        fragment.setUsers(users);
        // commitAllowingStateLoss lets the swap go ahead even if the response arrives after the
        // Activity saved its state, where commit would throw IllegalStateException; the change may
        // then be lost on restore.
        fm.replace(R.id.searched_users_container, fragment).commitAllowingStateLoss();
    }

    private void showNoResultsMessage() {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        NoResultsSearchUsersFragment fragment = new NoResultsSearchUsersFragment();
        fm.replace(R.id.searched_users_container, fragment).commitAllowingStateLoss();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // screen.
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
