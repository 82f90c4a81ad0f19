/*
 * Shows a list of users held in friendsInAdoos and lets the user follow all of them or open the
 * invite screen. initialize binds the list view to an adapter over that same list, sets the two
 * button handlers and creates a ContactListPager that is given this activity as its
 * ContactListPageRequester. Following goes through follow, which queues one POST per user. Its
 * error listener reverses the local flag and redraws the shared adapter, so friendsInAdoos and the
 * adapter must keep referring to one list.
 */
package com.miretra.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.adapters.RecommendedUsersAdapter;
import com.miretra.interfaces.ContactListPageRequester;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.User;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.ContactListPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Displays a list of friends from the phone's address book who have already joined,
 * and offers options to invite and follow friends.
 */

@Deprecated
public class SearchFriendsActivity extends TrackedActivity implements ContactListPageRequester {

    /**
     * Backing list read by friendsInAdoosAdapter; it is created once in initialize, so it must be
     * changed in place rather than replaced, or the adapter would keep showing the old list.
     */
    private ArrayList<User> friendsInAdoos;

    private RecommendedUsersAdapter friendsInAdoosAdapter;
    private ListView friendsInAdoosListView;


    private ContactListPager contactsPager;
    private JSONObject currentAddressBookPage;
    private int onErrorRetriesCount = 0;
    private final int MAX_RETRIES = 3;
    /**
     * Page size handed to ContactListPager, capping how many contacts make up one page.
     */
    private final int MAX_FRIENDS_TO_SEND_PER_REQUEST = 100;
    /**
     * Created in onContactsReady and null until then, which is why onDestroy checks it for null.
     */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friends);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        this.initialize();
    }

    private void initialize() {
        this.friendsInAdoos = new ArrayList<User>();
        this.friendsInAdoosAdapter = new RecommendedUsersAdapter(this, friendsInAdoos);
        this.friendsInAdoosListView = (ListView) this.findViewById(R.id.recommended_users_listview);
        this.friendsInAdoosListView.setAdapter(friendsInAdoosAdapter);

        this.findViewById(R.id.follow_everyone_footer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing to follow, this returns before a guest user is sent through login
                // for no requests at all.
                if (friendsInAdoos == null || friendsInAdoos.isEmpty())
                    return;

                // Runs after a successful login when the user was not logged in yet
                OnLoginCompletedCallback onUserLogged = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {
                        followAllFriends();
                        ((Activity) context).finish();
                    }
                };

                // A guest is sent to login first; the callback stored on the login manager later
                // runs followAllFriends and finishes the Activity it is handed, instead of
                // following right away.
                if (!(((BaseApplication) getApplication()).getLoginManager()).isUserLogged()) {
                    ((BaseApplication) getApplication()).getLoginManager().setOnLoginCompletedCallback(onUserLogged);
                    startActivity(new Intent(SearchFriendsActivity.this, MiretraLoginActivity.class));
                } else {
                    followAllFriends();
                }
            }
        });
        this.findViewById(R.id.no_friends_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchFriendsActivity.this, InviteActivity.class);
                // Same extra as the toolbar invite action, so both entry points open
                // InviteActivity the same way.
                intent.putExtra("command", 0);
                startActivity(intent);
            }
        });

        // The pager gets this activity as its requester, the interface that declares
        // onContactsReady.
        this.contactsPager = new ContactListPager((Context) this, MAX_FRIENDS_TO_SEND_PER_REQUEST, this);
    }

    /**
     * Each user is marked as followed as soon as the request is enqueued, without waiting for a
     * response. A failed request clears the flag again.
     */
    private void followAllFriends() {
        for (User u : friendsInAdoos) {
            // The flag is set right after queueing, so the list shows every user as followed
            // before any response comes back.
            follow(u, true);
            u.setFollowing(true);
        }
        ((BaseApplication) getApplication()).getLoginManager().getUserAndSave();
        friendsInAdoosAdapter.notifyDataSetChanged();

    }

    /**
     * follow=true sends a POST to the follow URL with the empty parameter map loaded, and false
     * sends a DELETE to the unfollow URL; the success listener does nothing because the caller has
     * already set the flag.
     */
    private void follow(final User user, final boolean follow) {
        Map<String, String> requestParams = new HashMap<String, String>();

        RequestBuilder jsObjRequest = new RequestBuilder(
                follow ? Request.Method.POST : Request.Method.DELETE,
                follow ?
                        ApiUrls.INSTANCE.loadParams(
                                ApiUrls.INSTANCE.getFollowUrl(user.getUserID()),
                                requestParams) :
                        ApiUrls.INSTANCE.getUnfollowUrl(user.getUserID()),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("USERID", "Error: " + error.getMessage());
                // Undoes the early flag: for follow=true it sets following back to false, then
                // redraws the list so the row matches.
                user.setFollowing(!follow);
                friendsInAdoosAdapter.notifyDataSetChanged();
            }
        });
        jsObjRequest.enqueue();
    }

    @Override
    public void onBackPressed() {
        // When this is the only screen in the task, going back would leave the app, so
        // SocialSearchActivity is opened in its place and this one closes.
        if (isTaskRoot()) {
            Intent socialSearchActivity = new Intent(this, SocialSearchActivity.class);
            startActivity(socialSearchActivity);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_friends, menu);
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected routes through
        // onBackPressed and its task-root rule.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_invite:
                Intent intent = new Intent(this, InviteActivity.class);
                intent.putExtra("command", 0);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onDestroy() {
        // The contacts dialog goes with the screen, so its window is not leaked.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onContactsReady() {
        // Takes the next page of contacts as an address-book JSON object and keeps it in
        // currentAddressBookPage.
        this.currentAddressBookPage = this.contactsPager.nextPageAsAddressBook();
        mProgressDialog = new ProgressDialog(this, R.style.Theme_MyDialog);
        mProgressDialog.setMessage("");
        mProgressDialog.setCanceledOnTouchOutside(false);
        // The isFinishing check keeps the dialog from being shown on an Activity that is already
        // closing, whose window would be gone.
        if (!isFinishing())
            mProgressDialog.show();
    }
}
