package com.miretra.utils;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miretra.BaseApplication;
import com.miretra.events.NewMyLikesEvent;
import com.miretra.models.Item;
import com.miretra.models.Like;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends the user's interest in items to the API's likes endpoint and keeps, in memory, the likes
 * being paged through on the counter-offer screen.
 */
public class LikesManager {

    private static final String TAG = "LikesManager";

    /**
     * The event types after which the user's likes change.
     */
    private static final int EVENT_LIKED = 5;
    private static final int EVENT_UNLIKED = 11;

    /**
     * Where MyLikesFragment reads its cached list of the user's likes.
     */
    private static final String LIKES_CACHE = "LikesCache";

    private static LikesManager _instance;

    private List<Like> likes = new ArrayList<>();

    public static synchronized LikesManager getInstance() {
        if (_instance == null) {
            _instance = new LikesManager();
        }
        return _instance;
    }

    /**
     * Tells the API the logged-in user did something with an item: POST likes with "postID" and
     * "type" (1 viewed, 4 shared, 5 liked, 6 messaged, 11 unliked). After a like or an unlike the
     * user's likes are read again into the likes cache and NewMyLikesEvent is posted, so the
     * likes tab shows the change. Nothing is sent for a logged-out user.
     */
    public void sendLikeEvent(final int eventType, Item item) {
        if (item == null || !BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("postID", item.getId());
        params.put("type", String.valueOf(eventType));

        new RequestBuilder(Request.Method.POST, ApiUrls.INSTANCE.getLikesUrl(), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Like event sent: " + eventType);
                        if (eventType == EVENT_LIKED || eventType == EVENT_UNLIKED) {
                            refreshMyLikesCache();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Like event not sent: " + eventType + " " + error.getMessage());
                    }
                }).enqueue();
    }

    /**
     * GET likes/me into the likes cache, then NewMyLikesEvent.
     */
    private void refreshMyLikesCache() {
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getMyLikesUrl(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String rawLikes = response.getJSONArray("likes").toString();
                            PreferencesManager.INSTANCE.edit().putString(LIKES_CACHE, rawLikes).apply();
                            EventBus.getDefault().post(new NewMyLikesEvent());
                        } catch (JSONException e) {
                            Log.e(TAG, "No likes in the response", e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Could not read the user's likes: " + error.getMessage());
                    }
                }).enqueue();
    }

    /**
     * The likes to page through; a copy of the list is kept.
     */
    public void setLikes(List<Like> likes) {
        this.likes = likes == null ? new ArrayList<Like>() : new ArrayList<>(likes);
    }

    public int getCount() {
        return likes.size();
    }

    /**
     * The like after the given one (matched by id), wrapping round to the first; the first like
     * when the given one is not in the list, and null when there are none.
     */
    public Like getNextLike(Like current) {
        if (likes.isEmpty()) {
            return null;
        }
        if (current != null) {
            for (int i = 0; i < likes.size(); i++) {
                String id = likes.get(i).getId();
                if (id != null && id.equals(current.getId())) {
                    return likes.get((i + 1) % likes.size());
                }
            }
        }
        return likes.get(0);
    }
}
