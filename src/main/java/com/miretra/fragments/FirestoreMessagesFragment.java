/*
 * Shows the signed-in user's conversations and keeps them live through a Firestore snapshot
 * listener on that user's conversations collection, newest `dateUpdated` first. `loadMessages`
 * lets only one load run at a time through `mIsLoadingMessages`. It shows a loading snackbar and
 * refresh spinner when nothing is listed yet, attaches the listener and starts a 30-second timer
 * that reveals a retry view if no snapshot arrives. Each snapshot rebuilds `messageList`, and for
 * every conversation the item and the other user are looked up in two JSON caches held in
 * preferences or fetched over HTTP with Volley. When all 2×N lookups have reported,
 * `applyMessages` hands the list to the adapter on the UI thread. Login events, new-conversation
 * events, identity-level callbacks and activity results also change what the screen shows.
 */
package com.miretra.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.like.Utils;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.MiretraApplication;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.activities.MiretraLoginActivity;
import com.miretra.adapters.FirestoreMessagesAdapter;
import com.miretra.events.IdentityVerificationPassedEvent;
import com.miretra.events.LoggingEvent;
import com.miretra.events.MessagesDataReadyEvent;
import com.miretra.events.NewConversationEvent;
import com.miretra.interfaces.IdVerificationListener;
import com.miretra.interfaces.OnLoginCompletedCallback;
import com.miretra.models.ApiItem;
import com.miretra.models.MessageThread;
import com.miretra.models.PostCachedData;
import com.miretra.models.User;
import com.miretra.models.UserCachedData;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.PreferencesManager;
import com.miretra.utils.MiretraLoginManager;
import com.miretra.views.BottomOffsetDecoration;
import com.miretra.views.SimpleDividerItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Acts as the swipe container's refresh listener, so a pull calls `onRefresh`. It also receives
 * the forced identity level through `onForceIdLevel` after `onCreate` asks for it.
 */
public class FirestoreMessagesFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, IdVerificationListener {
    public static final String TAG = "FirestoreMessages";
    /**
     * String filter codes; `messagesFilter` starts at the all-messages code and is passed with the
     * list each time the adapter's `setList` is called.
     */
    public static final String MSG_FILTER_ALL = "0";
    public static final String MSG_FILTER_STARRED = "1";
    public static final String MSG_FILTER_BUYING = "2";
    public static final String MSG_FILTER_SELLING = "3";
    /**
     * Only dismissed by this class, on stop, and only when it reports itself as showing.
     */
    protected Dialog mConnectionProgressDialog;
    /**
     * True from the moment `loadMessages` passes its guard until a snapshot arrives, the listener
     * fails or the offline timer fires. While it is true, refreshes, retries and new-conversation
     * events return at once, and `showLoading` only shows the snackbar while it is true.
     */
    private boolean mIsLoadingMessages = false;
    protected FirestoreMessagesAdapter messageListAdapter;
    /**
     * Stays null until the first successful snapshot. Each snapshot then replaces it with a new
     * `ArrayList`, so lookup callbacks can tell by reference whether their list is still the
     * current one.
     */
    protected List<MessageThread> messageList;
    protected SwipeRefreshLayout swipeContainer;
    protected View emptyView;
    private Toolbar toolbar;
    private Snackbar mSnackbar;
    private View notLoggedView;
    private View rootView;
    private ScheduledExecutorService snackbarShowExecutor = Executors.newSingleThreadScheduledExecutor();
    private View serverErrorView;
    /**
     * Static, so a single scheduling thread serves every instance; the task it runs holds only a
     * weak reference to the fragment.
     */
    private static final ScheduledExecutorService offlineScreenExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * The pending offline timeout, or null before the first load. It is cancelled when a new load
     * re-arms it and when a snapshot arrives.
     */
    private ScheduledFuture<?> scheduledOfflineScreenEvent;
    /**
     * Maps are keyed by item id or user numeric id as strings. Each one is written back whole, as
     * JSON, to preferences every time an entry changes.
     */
    private Map<String, PostCachedData> postsCache;
    private Map<String, UserCachedData> usersCache;
    private final Gson gson = new Gson();
    /**
     * Counts finished item and user lookups for the current list; the list is shown when this
     * reaches twice its size.
     */
    private int cachedItemsCount = 0;
    /**
     * Null until the identity verification manager answers the request made in `onCreate`, and may
     * stay null after it answers.
     */
    private Integer forceIdLevel = null;
    /**
     * A one-shot flag: `loadMessages` clears it after using it to force the loading snackbar and
     * spinner for a list that is not empty.
     */
    protected boolean forceSnackbarOnRefresh = false;

    /**
     * Seconds without a snapshot before the retry view may appear.
     */
    private final int TIME_TO_SHOW_OFFLINE_SCREEN_IN_SECONDS = 30;
    protected FirebaseFirestore firestore;
    private ListenerRegistration conversationsListener;
    protected String messagesFilter = MSG_FILTER_ALL;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // `getQuery` builds its query from this instance.
        firestore = FirebaseFirestore.getInstance();

        // The default of an empty JSON object gives an empty map on first launch; stored text that
        // fails to parse also gives an empty map through the catch.
        String postsCacheJson = PreferencesManager.INSTANCE.read().getString("postsCache_", "{}");
        try {
            postsCache = gson.fromJson(postsCacheJson, new TypeToken<Map<String, PostCachedData>>(){}.getType());
        } catch (JsonSyntaxException e) {
            // Fall back to an empty cache when the stored JSON can't be parsed
            postsCache = new HashMap<>();
        }

        String usersCacheJson = PreferencesManager.INSTANCE.read().getString("usersCache_", "{}");
        try {
            usersCache = gson.fromJson(usersCacheJson, new TypeToken<Map<String, UserCachedData>>(){}.getType());
        } catch (JsonSyntaxException e) {
            // Fall back to an empty cache when the stored JSON can't be parsed
            usersCache = new HashMap<>();
        }

        // Sends one request per cached item on every create, to bring each entry's phone flag up
        // to date; the responses are handled by `ItemRequestResponseListener`.
        updateItemsCachePhoneStatus();

        // The answer comes back asynchronously through `onForceIdLevel`; logged-out users make no
        // request, so the level stays null.
        if (MiretraLoginManager.getInstance().isUserLogged())
            BaseApplication.getApplication().getIdVerificationManager().requestForceIdentityLevel(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout comes from the overridable `getLayoutRes`, and any layout it returns must
        // contain every view id looked up below.
        rootView = inflater.inflate(getLayoutRes(), container, false);

        serverErrorView = rootView.findViewById(R.id.server_error_message_view);
        // Kept hidden until the offline timer fires with nothing listed.
        serverErrorView.setVisibility(View.GONE);

        emptyView = rootView.findViewById(R.id.empty_message_list);
        emptyView.setVisibility(View.GONE);

        notLoggedView = rootView.findViewById(R.id.not_logged_view);
        // Login events later flip this view through `onLoggingEvent`.
        if (!MiretraLoginManager.getInstance().isUserLogged())
            notLoggedView.setVisibility(View.VISIBLE);
        else
            notLoggedView.setVisibility(View.GONE);

        toolbar = rootView.findViewById(R.id.toolbar);
        if (toolbar != null) {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            TextView title = toolbar.findViewById(R.id.toolbar_title);
            title.setText(R.string.MD7NIV);
        }

        swipeContainer = rootView.findViewById(R.id.swipe_refresh);
        if (swipeContainer != null) {
            swipeContainer.setOnRefreshListener(this);
            swipeContainer.setColorSchemeResources(R.color.theme_dark);

            // A logged-out user can't pull to refresh; `onLoggingEvent` turns the gesture back on
            // after login.
            if (!MiretraLoginManager.getInstance().isUserLogged())
                swipeContainer.setEnabled(false);
        }

        // No query runs while logged out; after login, the `LOG_IN` event starts the first load
        // through `onRefresh`.
        if (BaseApplication.getApplication().getLoginManager().isUserLogged())
            loadMessages();

        setListeners();

        return rootView;
    }

    private void setListeners() {
        // Opens the main activity straight into posting an ad. CLEAR_TOP with SINGLE_TOP reuses a
        // running instance instead of stacking a new one.
        rootView.findViewById(R.id.btn_post_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent postIntent = new Intent(getActivity(), MainActivityWithFooter.class);
                postIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                postIntent.putExtra("openInPostAd", true);
                startActivity(postIntent);
            }
        });

        notLoggedView.findViewById(R.id.btn_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When login completes, the login manager calls this with a context that must be
                // an Activity; finishing it returns the user here.
                OnLoginCompletedCallback loginCallback = new OnLoginCompletedCallback() {
                    @Override
                    public void call(Context context) {
                        ((Activity)context).finish();
                    }
                };
                BaseApplication.getApplication().getLoginManager().setOnLoginCompletedCallback(loginCallback);

                Intent openLogginIntent = new Intent(getActivity(), MiretraLoginActivity.class);
                startActivity(openLogginIntent);
            }
        });

        // Retry starts a new load and hides only the retry button. The error view itself stays
        // until a snapshot arrives and `cancelOfflineScreenIssue` hides it.
        serverErrorView.findViewById(R.id.retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMessages();
                view.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onRefresh() {
        // Called by the swipe gesture and by `onLoggingEvent` after login.
        loadMessages();
    }

    public void showLoading() {
        // Does nothing unless a load is in flight and the activity is still alive. The `isAdded`
        // check inside the runnable covers a fragment that detaches before the runnable runs.
        if (mIsLoadingMessages && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // The snackbar is indefinite, so it stays up until `hideLoading` dismisses
                        // it when the list is applied, the list is empty or the listener fails.
                        mSnackbar = Snackbar.make(rootView.findViewById(R.id.messages_coordinator_layout),
                                getString(R.string.M023HM) + "...", Snackbar.LENGTH_INDEFINITE);
                        mSnackbar.show();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the launcher badge count each time a logged-in user returns to this screen.
        if (BaseApplication.getApplication().getLoginManager().isUserLogged())
            ShortcutBadger.removeCount(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Both toolbar buttons get the same handler, which closes the host activity; nothing is
        // wired when the layout has no toolbar.
        if (toolbar != null) {
            View.OnClickListener backToListingListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backToListing();
                }
            };

            toolbar.findViewById(R.id.btn_cross).setOnClickListener(backToListingListener);
            toolbar.findViewById(R.id.btn_to_listing).setOnClickListener(backToListingListener);
        }
    }

    private void backToListing() {
        // The transition is set right after `finish` so it applies to this activity's exit.
        getActivity().finish();
        getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping takes down any progress dialog so it does not outlive the visible screen.
        dismissLoadingProgress();
    }

    /**
     * Overridable factory. The adapter gets this fragment and the list as it is now, with no
     * filter argument; `setList` passes the filter on later updates.
     */
    protected FirestoreMessagesAdapter getMessageListAdapter() {
        return new FirestoreMessagesAdapter(this, messageList, false);
    }

    private void loadMessages() {
        // One-time list setup, done only while no snapshot has arrived and a view exists.
        if (messageList == null && rootView != null) {
            RecyclerView messageListView = rootView.findViewById(R.id.message_list);
            messageListView.setHasFixedSize(true);
            messageListView.setLayoutManager(new LinearLayoutManager(getActivity()));
            messageListView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));
        }

        // A load already in flight wins, and the caller is ignored; this guard comes after the
        // view setup above.
        if (mIsLoadingMessages)
            return;

        mIsLoadingMessages = true;

        // Spinner and snackbar are shown only when forced or when nothing is listed yet, so a
        // refresh of a non-empty list updates it without the snackbar. Swipe is disabled until
        // `applyMessages`, `onMessagesDataReady` or a listen error enables it again.
        if (forceSnackbarOnRefresh || (messageList == null || messageList.isEmpty())) {
            showLoading();

            swipeContainer.setRefreshing(true);
            swipeContainer.setEnabled(false);
            forceSnackbarOnRefresh = false;
        }

        queryConversations();
    }

    private void queryConversations() {
        // The timeout is armed before listening. Removing the old registration keeps a single live
        // listener, so snapshots are never handled twice.
        issueOfflineScreen();
        if (conversationsListener != null)
            conversationsListener.remove();
        // Firestore delivers an initial snapshot and then one for each change to the query; each
        // one rebuilds the whole list.
        conversationsListener = getQuery().addSnapshotListener(new ConversationsSnapshotListener(this));
    }

    private void issueOfflineScreen() {
        Log.d(TAG, "issueOfflineScreen");
        // Only the newest load's 30-second window counts; any earlier timeout is cancelled first.
        if (scheduledOfflineScreenEvent != null)
            scheduledOfflineScreenEvent.cancel(true);

        OfflineScreenRunnable offlineScreenRunnable = new OfflineScreenRunnable(this);
        scheduledOfflineScreenEvent = offlineScreenExecutor.schedule(offlineScreenRunnable, TIME_TO_SHOW_OFFLINE_SCREEN_IN_SECONDS, TimeUnit.SECONDS);
    }

    private void cancelOfflineScreenIssue() {
        Log.d(TAG, "offlineScreen issue canceled, visibility GONE");
        if (scheduledOfflineScreenEvent != null)
            scheduledOfflineScreenEvent.cancel(true);
        // This touches a view, so it runs on the UI thread; the snapshot listener calls it from
        // there.
        serverErrorView.setVisibility(View.GONE);
    }

    /**
     * The path embeds the user's numeric id: for id 42 it is `userConversations/42/conversations`.
     * Results are sorted newest first by `dateUpdated`.
     */
    protected Query getQuery() {
        return firestore.collection("userConversations/" + MiretraApplication.getApplication().getLoginManager().getUser().getUserNumericID() + "/conversations")
                .orderBy("dateUpdated", Query.Direction.DESCENDING);
    }

    /**
     * Each conversation needs one item lookup and one other-user lookup. Each lookup is served
     * from cache or by a request, and every path (cache hit, response or error) calls
     * incrementCachedItemsCount exactly once while its list is still current, so the total
     * reaches messageList.size() * 2. Cache
     * hits count straight away, so when everything is cached applyMessages runs inside this loop.
     */
    private void retrieveItemAndUserDataForConversations() {
        cachedItemsCount = 0;
        // Each snapshot creates a new list, so comparing references tells a stale callback apart
        // even when the contents are equal.
        final List<MessageThread> requestedList = messageList;
        for (final MessageThread conversation : messageList) {
            PostCachedData postCachedData = postsCache.get(conversation.getItemId().toString());
            if (postCachedData == null) {
                RequestBuilder requestBuilder = new RequestBuilder(
                        Request.Method.GET,
                        ApiUrls.INSTANCE.getItemsUrl(conversation.getItemId().toString()),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // The item is cached under the conversation's item id, which is
                                // the same key the lookup above uses.
                                ApiItem item = gson.fromJson(new JsonParser().parse(response.toString()), ApiItem.class);
                                postsCache.put(conversation.getItemId().toString(), new PostCachedData(item));
                                PreferencesManager.INSTANCE.edit().putString("postsCache_", gson.toJson(postsCache)).apply();
                                if (requestedList == messageList)
                                    incrementCachedItemsCount();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A failed request still counts, so one failed lookup can't keep
                                // the total from reaching its target.
                                if (!TextUtils.isEmpty(error.getMessage()))
                                    Log.e(FirestoreMessagesFragment.class.getSimpleName(), error.getMessage());
                                else
                                    Log.e(FirestoreMessagesFragment.class.getSimpleName(), "error");

                                if (requestedList == messageList)
                                    incrementCachedItemsCount();
                            }
                        });
                requestBuilder.enqueue();
            } else {
                incrementCachedItemsCount();
            }

            // The user lookup uses the other participant's id, so the cache key must be that id in
            // string form.
            UserCachedData userCachedData = usersCache.get(conversation.getOtherUserId(null).toString());
            if (userCachedData == null) {
                RequestBuilder requestBuilder = new RequestBuilder(
                        Request.Method.GET,
                        ApiUrls.INSTANCE.getUserUrl(conversation.getOtherUserId(null).toString()),
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Append a timestamp to image URLs so updated pictures are not served from cache
                                String url = response.toString().replace(".jpg", ".jpg?date=" + String.valueOf(System.currentTimeMillis()));
                                // The replace runs on the whole response text, so every ".jpg" in
                                // it gets the suffix.
                                User userResult = new Gson().fromJson(url, User.class);
                                // The entry is keyed by the id taken from the response, and a
                                // later lookup finds it only if that id equals the requested one.
                                usersCache.put(userResult.getUserNumericID(), new UserCachedData(userResult));

                                PreferencesManager.INSTANCE.edit().putString("usersCache_", gson.toJson(usersCache)).apply();
                                if (requestedList == messageList)
                                    incrementCachedItemsCount();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (!TextUtils.isEmpty(error.getMessage()))
                                    Log.e(FirestoreMessagesFragment.class.getSimpleName(), error.getMessage());
                                else
                                    Log.e(FirestoreMessagesFragment.class.getSimpleName(), "error");

                                if (requestedList == messageList)
                                    incrementCachedItemsCount();
                            }
                        });
                requestBuilder.enqueue();
            } else {
                incrementCachedItemsCount();
            }
        }
    }

    // Each conversation needs both its item and its other user resolved before the list is shown
    private void incrementCachedItemsCount() {
        // Fires only on exact equality with twice the list size, e.g. 3 conversations fire on the
        // 6th call. The counter goes back to zero inside applyMessages' runnable and when the
        // lookups for a new list start.
        ++cachedItemsCount;
        // The target is read from the current list at call time; callbacks from a replaced list
        // are filtered out by their caller before they get here.
        if (cachedItemsCount == messageList.size() * 2)
            applyMessages();
    }

    private void updateItemsCachePhoneStatus() {
        // Each response is matched back by the short id in its body, and only entries already in
        // the cache can change.
        for (String itemId : postsCache.keySet()) {
            RequestBuilder itemRequest = new RequestBuilder(
                    Request.Method.GET, ApiUrls.INSTANCE.getItemsUrl(itemId),
                    new ItemRequestResponseListener(this),
                    new ItemRequestErrorListener());
            itemRequest.enqueue();
        }
    }

    @Override
    public void onForceIdLevel(@Nullable Integer forceIdLevel) {
        // Stores the level as given, null included, for `getForceIdLevel`.
        this.forceIdLevel = forceIdLevel;
    }

    public Integer getForceIdLevel() {
        return forceIdLevel;
    }

    /**
     * Can be reached from a Volley callback or synchronously inside the lookup loop when every
     * entry was cached. `runOnUiThread` runs the work at once if the caller is already on the UI
     * thread.
     */
    private void applyMessages() {

        Runnable ui = new Runnable() {
            @Override
            public void run() {
                setMessageList();
                updateUnreadMessagesCount(messageList);

                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                    swipeContainer.setEnabled(true);
                }

                hideLoading();
                cachedItemsCount = 0;
            }
        };
        // A detached fragment skips the update, and the counter stays at its target until the next
        // lookup round resets it.
        if (getActivity() != null)
            getActivity().runOnUiThread(ui);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessagesDataReady(MessagesDataReadyEvent messagesDataReadyEvent) {
        // Clears the spinner and re-enables pulling when a `MessagesDataReadyEvent` is delivered
        // on the main thread.
        swipeContainer.setRefreshing(false);
        swipeContainer.setEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggingEvent(LoggingEvent loggingEvent) {
        // Only `LOG_IN` counts as signing in; every other action is treated as a logout.
        if (loggingEvent.loggingAction.equals(LoggingEvent.LoggingAction.LOG_IN)) {
            notLoggedView.setVisibility(View.GONE);
            swipeContainer.setEnabled(true);
            onRefresh();
        }
        else {
            // After logout, the current list stays and only the sign-in prompt covers it.
            notLoggedView.setVisibility(View.VISIBLE);
            swipeContainer.setEnabled(false);
        }
    }

    protected void hideLoading() {
        if (mSnackbar != null) {
            // Nulling the reference makes a second call a no-op.
            mSnackbar.dismiss();
            mSnackbar = null;
        }
    }

    private void setMessageList() {
        RecyclerView messageListView = (RecyclerView) rootView.findViewById(R.id.message_list);
        // The first call creates the adapter; if the activity is gone, none is created and the
        // next call tries again.
        if (messageListAdapter == null) {
            if (getActivity() != null) {
                messageListAdapter = getMessageListAdapter();

                // Adds 50 dp of bottom offset, converted to pixels for the current display.
                messageListView.addItemDecoration(new BottomOffsetDecoration((int) Utils.dipToPixels(getActivity(), 50.0F)));
                messageListView.setAdapter(messageListAdapter);
            }
        } else {
            // Later snapshots reuse the adapter and hand it the new list with the current filter.
            messageListAdapter.setList(messageList, messagesFilter);
        }
    }

    private void dismissLoadingProgress() {
        // Dialog calls can throw if the window state is gone, so both checks catch those
        // exceptions and only print them.
        if (isLoadingProgressShowing()) {
            try {
                if (mConnectionProgressDialog != null)
                    mConnectionProgressDialog.dismiss();
            } catch (IllegalStateException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports false when the dialog is null or the check throws.
     */
    private boolean isLoadingProgressShowing() {
        boolean isShowing = false;
        try {
            if (mConnectionProgressDialog != null)
                isShowing = mConnectionProgressDialog.isShowing();
        } catch (IllegalStateException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return isShowing;
    }

    /**
     * Returns null until the first non-empty list has been applied.
     */
    public RecyclerView.Adapter getAdapter() {
        return messageListAdapter;
    }


    private static class ItemRequestResponseListener implements Response.Listener<JSONObject> {
        /**
         * Weak, so pending phone-status requests don't keep a destroyed fragment alive; the
         * referent is cast back to this fragment type.
         */
        private WeakReference<Fragment> fragmentWeakReference;

        ItemRequestResponseListener(Fragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void onResponse(JSONObject response) {
            FirestoreMessagesFragment fragment = (FirestoreMessagesFragment) fragmentWeakReference.get();
            if (fragment == null)
                return;

            ApiItem apiItem = new Gson().fromJson(new JsonParser().parse(response.toString()), ApiItem.class);
            // Only updates an item that is already cached and whose phone flag changed. For
            // example, a cached true with a response of false becomes false and is persisted.
            PostCachedData cachedPostData = fragment.postsCache.get(String.valueOf(apiItem.getShortID()));
            if (cachedPostData == null || (cachedPostData.hasPhone() == apiItem.hasPhone()))
                return;

            cachedPostData.setHasPhone(apiItem.hasPhone());
            // `put` stores the same object again; the write that matters is the save to
            // preferences below.
            fragment.postsCache.put(String.valueOf(apiItem.getShortID()), cachedPostData);
            PreferencesManager.INSTANCE.edit().putString("postsCache_", fragment.gson.toJson(fragment.postsCache)).apply();
        }
    };

    private static class ItemRequestErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, "ERROR: no se pudo obtener el item");
        }
    };

    /**
     * Holds the fragment weakly, so a listener left registered doesn't keep a destroyed fragment
     * in memory.
     */
    private static class ConversationsSnapshotListener implements EventListener<QuerySnapshot> {
        private WeakReference<FirestoreMessagesFragment> fragmentReference;

        ConversationsSnapshotListener(FirestoreMessagesFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
            // On a listen error the current list is kept and only the loading state is cleared.
            if (e != null) {
                Log.w(TAG, "Listen failed.", e);
                FirestoreMessagesFragment failedRef = fragmentReference.get();
                if (failedRef != null) {
                    failedRef.mIsLoadingMessages = false;
                    failedRef.hideLoading();
                    if (failedRef.swipeContainer != null) {
                        failedRef.swipeContainer.setRefreshing(false);
                        failedRef.swipeContainer.setEnabled(true);
                    }
                }
                return;
            }

            // A collected fragment means the snapshot is dropped.
            FirestoreMessagesFragment fragmentRef = fragmentReference.get();
            if (fragmentRef == null)
                return;

            fragmentRef.cancelOfflineScreenIssue();
            // A new list for every snapshot, which the reference checks in the lookup callbacks
            // depend on.
            fragmentRef.messageList = new ArrayList<>();
            for (QueryDocumentSnapshot document : snapshots)
                fragmentRef.messageList.add(new MessageThread.Firestore(document));

            // Cleared before the lookups start, so a refresh can begin while they are still
            // running.
            fragmentRef.mIsLoadingMessages = false;
            // An empty result skips the lookups, because with zero lookups nothing would ever call
            // `applyMessages`.
            if (fragmentRef.messageList.isEmpty()) {
                fragmentRef.hideLoading();
                fragmentRef.emptyView.setVisibility(View.VISIBLE);
            } else {
                // Starts 2×N lookups for N conversations; if all were cached, the list is applied
                // before this call returns.
                fragmentRef.retrieveItemAndUserDataForConversations();
                fragmentRef.emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the shared scheduler thread and hops to the UI thread before touching views.
     */
    private static class OfflineScreenRunnable implements Runnable {
        private WeakReference<FirestoreMessagesFragment> fragmentReference;

        OfflineScreenRunnable(FirestoreMessagesFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        public void run() {
            Log.d(TAG, "time to show offline screen");
            // The fragment may have been collected or detached during the 30 seconds; either case
            // ends the task quietly.
            final FirestoreMessagesFragment fragmentRef = fragmentReference.get();
            if (fragmentRef == null)
                return;
            Activity activity = fragmentRef.getActivity();
            if (activity == null)
                return;

            // `cancel(true)` can't stop this task once it has been posted, which is why the list
            // is checked again here.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No snapshot arrived in time, so the load is over and a retry may start a new
                    // one. The error view is shown only when no conversations were received.
                    fragmentRef.mIsLoadingMessages = false;
                    if (fragmentRef.messageList != null && !fragmentRef.messageList.isEmpty()) {
                        Log.d(TAG, "offline screen not visible (messageList not empty)");
                    } else {
                        Log.d(TAG, "offline screen set as VISIBLE");
                        fragmentRef.serverErrorView.setVisibility(View.VISIBLE);
                        fragmentRef.serverErrorView.findViewById(R.id.retry_button).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void updateUnreadMessagesCount(List<MessageThread> messageList) {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewConversation(NewConversationEvent newConversationEvent) {
        loadMessages();
    }

    /**
     * Overridable; any layout returned must contain every view id `onCreateView` and
     * `setListeners` look up.
     */
    public int getLayoutRes() {
        return R.layout.fragment_messages;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes get the same handling. Success posts
        // `IdentityVerificationPassedEvent` and, if the adapter exists, asks it to open the chat.
        if (requestCode == 654 || requestCode == 655) {
            if (resultCode == Activity.RESULT_OK) {
                EventBus.getDefault().post(new IdentityVerificationPassedEvent());

                if (messageListAdapter  != null)
                    messageListAdapter.openChat();
            } else {
                // Any result other than OK shows a long toast.
                Toast.makeText(getActivity(), R.string.MEQ8BT, Toast.LENGTH_LONG).show();
            }
        }
    }
}
