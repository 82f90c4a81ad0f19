/*
 * Shows the likes that buyers have left on the user's items in a swipe-to-refresh list. Each
 * resume and each pull runs loadLikes, which enqueues a GET request. LikesResponseListener parses
 * the "likes" array with Gson and hands it to setLikesList, which stores it in LikesManager, posts
 * an InterestedBuyersAmountEvent with its size, and creates or refreshes the LikesAdapter. The
 * network listeners are static nested classes that hold the fragment only through a WeakReference,
 * and most of them return early once it is gone. The conversation listeners report a sent reply
 * and then request that like's deletion.
 */
package com.miretra.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.activities.ReceivedLikesActivity;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.adapters.LikesAdapter;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.Like;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.LikesManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ReceivedLikesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private View mRootView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Last list parsed from the server; it stays set across loads and is reused when a later
     * response lacks a parsable "likes" array.
     */
    private List<Like> likes;
    /**
     * Created on the first successful load and reused afterwards; it is null until then, which the
     * action-mode calls check for.
     */
    private LikesAdapter likesAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_received_likes, container, false);

        swipeRefresh = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.theme_dark);
        // The spinner shows from the start, before the first load in onResume begins.
        swipeRefresh.setRefreshing(true);

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // After a successful login, the callback opens ReceivedLikesActivity, taking the user back
        // to the likes screen.
        OnLoginCompletedCallback onLoginCompletedCallback =
                new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {

                        Intent intent = new Intent(context, ReceivedLikesActivity.class);
                        startActivity(intent);
                    }
                };
        // Without a logged-in user, the callback is registered before the login screen starts with
        // the "message" referrer, and the host activity is finished.
        if (!BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            BaseApplication.getApplication().getLoginManager().setOnLoginCompletedCallback(
                    onLoginCompletedCallback);
            Intent intent = new Intent(getActivity(), MiretraLoginActivity.class);
            intent.putExtra("referrer", "message");
            startActivity(intent);
            getActivity().finish();
        }
        loadLikes();
    }

    @Override
    public void onRefresh() {
        loadLikes();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Leaving the visible page ends any action mode the adapter has open.
        if (!isVisibleToUser && likesAdapter != null) {
            likesAdapter.finishActionMode();
        }
    }

    private void loadLikes() {
        // Offline, the spinner is stopped here, since no response will come to stop it.
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(getActivity(), InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE,
                    Toast.LENGTH_SHORT).show();
            swipeRefresh.setRefreshing(false);
            return;
        }

        swipeRefresh.setRefreshing(true);
        // Any open action mode is ended before the list is replaced.
        if (likesAdapter != null) {
            likesAdapter.finishActionMode();
        }
        // The listeners get this fragment through weak references; their handlers stop the spinner
        // and fill the list.
        new RequestBuilder(Request.Method.GET, ApiUrls.INSTANCE.getLikesUrl(),
                new LikesResponseListener(this), new LikesErrorListener(this)).enqueue();
    }

    public void setLikesList(List<Like> mLikes) {
        if (getActivity() == null) { // If the fragment has been detached while waiting for the networking response
            return;
        }

        // Stored in the LikesManager singleton, the same one whose count PriceDropFragment.moveOn
        // reads to decide whether more likes remain.
        LikesManager.getInstance().setLikes(mLikes);
        EventBus.getDefault().post(new InterestedBuyersAmountEvent(mLikes.size()));

        // The RecyclerView is set up only on the first load; later loads pass the new list to the
        // existing adapter.
        if (likesAdapter == null) {
            this.likesAdapter = new LikesAdapter(getActivity(), mLikes);

            RecyclerView interestedList = (RecyclerView) mRootView.findViewById(R.id.interested_list);
            interestedList.setHasFixedSize(true);
            interestedList.setLayoutManager(new LinearLayoutManager(getActivity()));
            interestedList.setAdapter(likesAdapter);
        } else {
            likesAdapter.finishActionMode();
            likesAdapter.setLikes(mLikes);
        }
    }

    public LikesAdapter getAdapter() {
        return likesAdapter;
    }

    /**
     * Sends a DELETE request to the server in order to delete the like.
     *
     * @param likeId the id of the like to be deleted.
     */
    private void requestLikeDeletion(String likeId) {
        // The outcome is only logged, whether the deletion succeeds or fails.
        new RequestBuilder(Request.Method.DELETE, ApiUrls.INSTANCE.getDeleteLikeUrl(likeId),
                new LikeDeletionResponseListener(likeId),
                new LikeDeletionErrorListener(likeId)).enqueue();
    }

    /**
     * Reports a failed reply with a long toast, using the fragment's context.
     */
    private static class ConversationsErrorListener implements Response.ErrorListener {

        private final WeakReference<Fragment> fragmentWeakReference;

        public ConversationsErrorListener(Fragment f) {
            this.fragmentWeakReference = new WeakReference<Fragment>(f);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(fragmentWeakReference.get().getContext(), R.string.MKII4C, Toast.LENGTH_LONG).show();
        }
    }

    private static class ConversationsResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Fragment> fragmentWeakReference;
        /**
         * The like the reply belongs to; it is removed from the adapter and deleted on the server
         * when the reply succeeds.
         */
        private Like like;
        /**
         * Text of the reply, kept only for the debug log.
         */
        private String body;

        public ConversationsResponseListener(Fragment f, Like l, String b) {
            this.fragmentWeakReference = new WeakReference<Fragment>(f);
            this.like = l;
            this.body = b;
        }

        @Override
        public void onResponse(JSONObject conversationJson) {
            Log.d(getClass().getSimpleName(), "Oferta enviada: " + body);
            ReceivedLikesFragment fragment = (ReceivedLikesFragment) fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }

            // TODO remove like only if success
            if (fragment.likesAdapter != null) {
                // The adapter's own list is edited in place and then redrawn as a whole; the
                // deletion request goes out even when no adapter exists.
                fragment.likesAdapter.getLikes().remove(like);
                fragment.likesAdapter.notifyDataSetChanged();
            }
            fragment.requestLikeDeletion(like.getId());
        }
    }

    private static class LikeDeletionErrorListener implements Response.ErrorListener {

        /**
         * Kept only to name the like in the log message.
         */
        private String likeId;

        public LikeDeletionErrorListener(String likeId) {
            this.likeId = likeId;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.d(ReceivedLikesFragment.class.getSimpleName(), "Error: " + error.getMessage());
            Log.e(ReceivedLikesFragment.class.getSimpleName(), "No se pudo borrar el like " + likeId);
        }
    }

    private static class LikeDeletionResponseListener implements Response.Listener<JSONObject> {

        private String likeId;

        public LikeDeletionResponseListener(String likeId) {
            this.likeId = likeId;
        }

        @Override
        public void onResponse(JSONObject response) {
            Log.d(ReceivedLikesFragment.class.getSimpleName(), "Se borró el like " + likeId);
        }
    }

    private static class LikesErrorListener implements Response.ErrorListener {

        private final WeakReference<Fragment> fragmentWeakReference;

        public LikesErrorListener(Fragment f) {
            this.fragmentWeakReference = new WeakReference<Fragment>(f);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            VolleyLog.d(ReceivedLikesFragment.class.getSimpleName(), "Error: " + error.getMessage());
            // The fragment may be gone by the time the error arrives; if so, there is no spinner
            // left to stop.
            ReceivedLikesFragment fragment = (ReceivedLikesFragment) fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }

            fragment.swipeRefresh.setRefreshing(false);
        }
    }

    private static class LikesResponseListener implements Response.Listener<JSONObject> {

        private final WeakReference<Fragment> fragmentWeakReference;

        public LikesResponseListener(Fragment f) {
            this.fragmentWeakReference = new WeakReference<Fragment>(f);
        }

        @Override
        public void onResponse(JSONObject response) {

            ReceivedLikesFragment fragment = (ReceivedLikesFragment) fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }

            // The anonymous TypeToken subclass keeps the generic List<Like> type at runtime, which
            // Gson needs to build typed list elements.
            Type likesListType = new TypeToken<List<Like>>() {
            }.getType();
            try {
                // If "likes" is missing from the response, the field keeps its previous value, which
                // is passed on below when there is one.
                fragment.likes = new Gson().fromJson(
                        new JsonParser().parse(response.getJSONArray("likes").toString()),
                        likesListType);
            } catch (JSONException e) {
                e.printStackTrace();
                // With neither a new list nor an earlier one, the load ends here with the spinner
                // stopped.
                if (fragment.likes == null) {
                    fragment.swipeRefresh.setRefreshing(false);
                    return;
                }
            }

            fragment.setLikesList(fragment.likes);

            // An empty list shows a short notice on the crouton view, but only while the fragment
            // is still attached to an activity.
            if (fragment.likes.isEmpty() && fragment.getActivity() != null) {
                Snackbar.make(
                        fragment.mRootView.findViewById(R.id.crouton),
                        // TODO: add it to strings.xml
                        "*No one is interested in your items yet*",
                        Snackbar.LENGTH_SHORT).show();
            }

            fragment.swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Event carrying the number of likes just loaded, posted on the default EventBus by
     * setLikesList.
     */
    public static class InterestedBuyersAmountEvent {

        private int mSize;

        public InterestedBuyersAmountEvent(int size) {
            mSize = size;
        }

        // How many interested buyers are there at the moment
        public int getBuyersCount() {
            return mSize;
        }
    }
}
