/*
 * onCreate works out the item id from the intent. requestItem fetches the item, loadGroups makes
 * sure a Facebook token exists (logging in if needed), and requestGroups fills the ordered groups
 * map. That map goes to FacebookGroupsAdapter together with the stored maps and the post id. The
 * adapter reports the number of selected groups through onSelectedCountChanged, which enables the
 * share button. Sharing swaps in FacebookSelectedGroupsAdapter over the selected groups and sends
 * one ShareHelper publish per group. One ShareHelper listener, cleared in onDestroy, matches each
 * answer to its group by id. A failed item request, or a cancelled or failed Facebook login,
 * closes the screen.
 */
package com.miretra.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.miretra.R;
import com.miretra.adapters.FacebookGroupsAdapter;
import com.miretra.adapters.FacebookSelectedGroupsAdapter;
import com.miretra.interfaces.Shareable;
import com.miretra.models.ApiItem;
import com.miretra.models.FacebookGroup;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.ShareHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares one item (deep link "sharegroup/{itemId}": extra "itemIdToShare", or "postId") into the
 * user's Facebook groups. The groups come from the Graph API; the user switches on the ones to
 * post to, or joins a group first, and the share button posts the item to each of them. The list
 * then turns into the share state of each group (published, pending, not a member, error).
 * The groups switched on and those already published for each item are kept in the preferences.
 */
public class ShareInGroupsActivity extends TrackedActivity implements Shareable {

    private static final String TAG = "ShareInGroups";
    public static final String ITEM_ID_TO_SHARE = "itemIdToShare";
    public static final String POST_ID = "postId";
    /**
     * Preference keys of the two maps below, each stored as Gson JSON.
     */
    private static final String PREF_JOINED_GROUPS = "facebookJoinedGroups";
    private static final String PREF_PUBLISHED_GROUPS = "facebookPublishedGroupsByPost";
    // Graph API error codes for a missing permission, e.g. posting to a group one is not in.
    private static final int GRAPH_ERROR_PERMISSION = 200;
    private static final int GRAPH_ERROR_PERMISSION_DENIED = 10;

    private CallbackManager fbCallbackManager;
    private ApiItem item;
    /**
     * Stays 0 until known. It comes from the POST_ID extra, or failing that from the loaded item's
     * short id, and it keys publishedGroupIdsByPost.
     */
    private long postId;
    /**
     * Keyed by Facebook group id. The LinkedHashMap keeps the Graph API order, so the selected
     * groups are built and shared in that order.
     */
    private final Map<String, FacebookGroup> groups = new LinkedHashMap<>();
    /**
     * Never null after loadSavedGroups; the groups adapter is handed this same map object, and
     * saveGroups writes it back.
     */
    private Map<String, Boolean> joinedGroups;
    /**
     * Maps a post id to the ids of the groups it was published in; a group id is added only after
     * a successful publish.
     */
    private Map<Long, List<String>> publishedGroupIdsByPost;
    private RecyclerView groupsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_in_groups);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fbCallbackManager = CallbackManager.Factory.create();
        groupsList = findViewById(R.id.recycler_view);
        groupsList.setLayoutManager(new LinearLayoutManager(this));
        // Runs before the intent is read, so both maps are non-null for every later callback.
        loadSavedGroups();

        String postIdExtra = getIntent().getStringExtra(POST_ID);
        if (postIdExtra != null) {
            // A non-numeric extra is only logged and leaves postId at 0, so the item's short id is
            // used later.
            try {
                postId = Long.parseLong(postIdExtra);
            } catch (NumberFormatException e) {
                Log.e(TAG, "bad post id " + postIdExtra);
            }
        }
        String itemId = getIntent().getStringExtra(ITEM_ID_TO_SHARE);
        // Example: only postId "42" given gives itemId "42"; if neither extra is given, or only an
        // unparseable postId, the screen closes.
        if (itemId == null && postId != 0) {
            itemId = String.valueOf(postId);
        }
        if (itemId == null) {
            finish();
            return;
        }

        // Starts at zero, so the share button stays disabled until the adapter reports a
        // selection.
        onSelectedCountChanged(0);
        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareInSelectedGroups();
            }
        });

        requestItem(itemId);
    }

    private void loadSavedGroups() {
        Gson gson = new Gson();
        try {
            // A missing preference parses from "{}" into an empty map. Malformed JSON is caught,
            // and the null checks below then put empty maps in place.
            joinedGroups = gson.fromJson(PreferencesManager.INSTANCE.read().getString(PREF_JOINED_GROUPS, "{}"),
                    new TypeToken<Map<String, Boolean>>() {}.getType());
            publishedGroupIdsByPost = gson.fromJson(PreferencesManager.INSTANCE.read().getString(PREF_PUBLISHED_GROUPS, "{}"),
                    new TypeToken<Map<Long, List<String>>>() {}.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (joinedGroups == null) {
            joinedGroups = new HashMap<>();
        }
        if (publishedGroupIdsByPost == null) {
            publishedGroupIdsByPost = new HashMap<>();
        }
    }

    /**
     * Both maps go through one editor, so they are applied together.
     */
    private void saveGroups() {
        Gson gson = new Gson();
        PreferencesManager.INSTANCE.edit()
                .putString(PREF_JOINED_GROUPS, gson.toJson(joinedGroups))
                .putString(PREF_PUBLISHED_GROUPS, gson.toJson(publishedGroupIdsByPost))
                .apply();
    }

    private void requestItem(String itemId) {
        showLoading();
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getItemsUrl(itemId), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (isFinishing()) {
                    return;
                }
                // The response is turned into a Gson tree first and then mapped to ApiItem.
                item = new Gson().fromJson(new JsonParser().parse(response.toString()), ApiItem.class);
                // A post id from the intent wins over the item's own short id.
                if (postId == 0 && item != null) {
                    postId = item.getShortID();
                }
                loadGroups();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "item not loaded: " + error.getMessage());
                hideLoading();
                finish();
            }
        }).enqueue();
    }

    /**
     * The groups need a Facebook session; without one the user logs in to Facebook first.
     */
    private void loadGroups() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // An expired token counts as missing and starts a new login.
        if (accessToken == null || accessToken.isExpired()) {
            // The result reaches this callback only through fbCallbackManager, which
            // onActivityResult feeds.
            LoginManager.getInstance().registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    requestGroups();
                }

                @Override
                public void onCancel() {
                    hideLoading();
                    finish();
                }

                @Override
                public void onError(FacebookException error) {
                    Log.e(TAG, "facebook login error", error);
                    hideLoading();
                    finish();
                }
            });
            LoginManager.getInstance().logInWithReadPermissions(this, MiretraLoginActivity.READ_PERMISSIONS);
        } else {
            requestGroups();
        }
    }

    private void requestGroups() {
        GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), "/me/groups", new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                hideLoading();
                // hideLoading runs before this check, so the spinner is cleared even if the screen
                // is closing.
                if (isFinishing()) {
                    return;
                }
                JSONObject result = response.getJSONObject();
                // With no body or no data array, the groups map stays empty; any error is only
                // logged, and an adapter is still set over the empty map.
                JSONArray data = result == null ? null : result.optJSONArray("data");
                groups.clear();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject group = data.optJSONObject(i);
                        if (group == null) {
                            continue;
                        }
                        // A repeated id overwrites the earlier entry, so each group appears once.
                        String id = group.optString("id");
                        groups.put(id, new FacebookGroup(id, group.optString("name"),
                                "https://www.facebook.com/groups/" + id, group.optInt("member_count")));
                    }
                } else if (response.getError() != null) {
                    Log.e(TAG, "groups not loaded: " + response.getError().getErrorMessage());
                }
                groupsList.setAdapter(new FacebookGroupsAdapter(ShareInGroupsActivity.this, groups,
                        publishedGroupIdsByPost, joinedGroups, postId));
            }
        });
        Bundle parameters = new Bundle();
        // Only these three fields are requested; a missing member_count reads as 0 through optInt.
        parameters.putString("fields", "id,name,member_count");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Called by the groups adapter with the number of groups switched on.
     */
    public void onSelectedCountChanged(int selectedCount) {
        ((TextView) findViewById(R.id.item_count)).setText(String.valueOf(selectedCount));
        // Example: 3 groups switched on shows "3" and enables the button; 0 disables it.
        findViewById(R.id.btn_share).setEnabled(selectedCount > 0);
    }

    /**
     * Posts the item to every group switched on and shows their share states, updated as each
     * answer arrives.
     */
    private void shareInSelectedGroups() {
        // Does nothing until requestItem has loaded the item.
        if (item == null) {
            return;
        }
        final Map<String, FacebookGroup> selectedGroups = new LinkedHashMap<>();
        for (FacebookGroup group : groups.values()) {
            if (group.isSelected()) {
                // Set before any request, so the states list first shows every selected group as
                // pending.
                group.setShareState(FacebookGroup.STATE_PENDING);
                selectedGroups.put(group.getId(), group);
            }
        }
        if (selectedGroups.isEmpty()) {
            return;
        }
        saveGroups();
        // With the button gone, the same selection can't be shared again from this screen.
        findViewById(R.id.btn_share).setVisibility(View.GONE);
        final FacebookSelectedGroupsAdapter statesAdapter = new FacebookSelectedGroupsAdapter(this, selectedGroups, postId);
        groupsList.setAdapter(statesAdapter);

        // Set before the publishes start, so no answer is missed; answers for ids outside the
        // selection are ignored.
        ShareHelper.getInstance().setOnPublishedToGroupListener(new ShareHelper.OnPublishedToGroupListener() {
            @Override
            public void onPublishedToGroup(String groupId, GraphResponse result) {
                FacebookGroup group = selectedGroups.get(groupId);
                if (group == null) {
                    return;
                }
                group.setShareState(getShareState(result));
                if (group.getShareState() == FacebookGroup.STATE_POST_PUBLISHED) {
                    // Example: the first success for post 42 in group g creates the list [g]; a
                    // repeated success doesn't add g again.
                    List<String> published = publishedGroupIdsByPost.get(postId);
                    if (published == null) {
                        published = new ArrayList<>();
                        publishedGroupIdsByPost.put(postId, published);
                    }
                    if (!published.contains(groupId)) {
                        published.add(groupId);
                    }
                    // Saved on each success, so groups already published stay recorded even if the
                    // screen closes during the share.
                    saveGroups();
                }
                statesAdapter.notifyDataSetChanged();
            }
        });
        for (String groupId : selectedGroups.keySet()) {
            ShareHelper.getInstance().shareItemOnFacebookGroup(this, item, groupId);
        }
    }

    /**
     * The code check comes before the category check, so an error with code 10 maps to not a
     * member even when its category is transient.
     */
    private int getShareState(GraphResponse result) {
        FacebookRequestError error = result == null ? null : result.getError();
        if (result == null) {
            return FacebookGroup.STATE_UNKNOWN_ERROR;
        } else if (error == null) {
            return FacebookGroup.STATE_POST_PUBLISHED;
        } else if (error.getErrorCode() == GRAPH_ERROR_PERMISSION || error.getErrorCode() == GRAPH_ERROR_PERMISSION_DENIED) {
            return FacebookGroup.STATE_NOT_MEMBER;
        } else if (error.getCategory() == FacebookRequestError.Category.TRANSIENT) {
            return FacebookGroup.STATE_CONNECTION_ERROR;
        }
        return FacebookGroup.STATE_UNKNOWN_ERROR;
    }

    /**
     * Tells the server that the user joined a group to share an item there
     * (POST items/{postId}/share with the Facebook token and the group id); the answer is only
     * logged.
     */
    public static void sendShareRequestToAPI(String facebookToken, String groupId, long postId) {
        Map<String, String> params = new HashMap<>();
        params.put("facebookToken", facebookToken);
        params.put("groupID", groupId);
        // The share path is appended to the item URL built from the numeric post id.
        new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getItemsUrl(String.valueOf(postId)) + "/share", params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "share request sent for group " + groupId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "share request failed: " + error.getMessage());
            }
        }).enqueue();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook login and publish permission results come back here.
        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Clears the shared ShareHelper listener, so answers that arrive after this screen is gone
        // no longer reach it.
        ShareHelper.getInstance().setOnPublishedToGroupListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        return true;
    }

    @Override
    public Activity getSharingActivity() {
        return this;
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        return fbCallbackManager;
    }

    @Override
    public String getShareMessage() {
        // Empty until the item has loaded.
        if (item == null) {
            return "";
        }
        // ":1" takes the title and ":2" the share URL.
        return getString(R.string.MLV5HV)
                .replace(":1", item.getTitle())
                .replace(":2", ShareHelper.getInstance().getMiretraItemShareUrl(item));
    }

    /**
     * Groups get their own message from ShareHelper, so the channel messages are not used here.
     */
    @Override
    public String getFacebookShareMessage(@Nullable String qr) {
        return null;
    }

    @Override
    public String getTwitterShareMessage(@Nullable String qr) {
        return null;
    }

    @Override
    public String getWhatsappShareMessage(@Nullable String qr) {
        return null;
    }

    @Override
    public String getMessengerShareMessage(@Nullable String qr) {
        return null;
    }

    @Override
    public String getEmailShareMessageBody(@Nullable String qr) {
        return null;
    }

    @Override
    public String getEmailShareMessageSubject(@Nullable String qr) {
        return null;
    }
}
