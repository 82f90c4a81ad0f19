/*
 * Shows the Leanplum inbox messages in a list that is switched on and off by login state. When a
 * user is logged in, it sets the Leanplum user id, fills the list and registers inbox changed and
 * synced handlers that refill it. Pull-to-refresh is also enabled then. When logged out, it
 * removes the handlers, disables refresh and shows a not-logged view. The initial state comes from
 * the login manager in onCreateView, and a later LoggingEvent switches between the two states.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumInboxMessage;
import com.leanplum.callbacks.InboxChangedCallback;
import com.leanplum.callbacks.InboxSyncedCallback;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.adapters.LeanplumInboxAdapter;
import com.miretra.events.LoggingEvent;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LeanplumInboxFragment extends BaseFragment {

    private View rootView;
    private View notLoggedView;
    private SwipeRefreshLayout swipeContainer;
    private InboxChangedCallback inboxChangedCallback;
    private InboxSyncedCallback inboxSyncedCallback;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.activity_newsfeed, container, false);
        notLoggedView = rootView.findViewById(R.id.not_logged_fragment);

        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateNewsfeed();
            }
        });

        // The starting state follows the current login; later changes arrive through
        // onLoggingEvent.
        if (BaseApplication.getApplication().getLoginManager().isUserLogged()) {
            onUserLoggedIn();
        } else {
            onUserLoggedOut();
        }

        return rootView;
    }


    /**
     * The Leanplum user id is set before the inbox is read, and the handlers registered after that
     * refill the list when the inbox changes or syncs.
     */
    private void onUserLoggedIn() {
        Leanplum.setUserId(BaseApplication.getApplication().getLoginManager().getUser().getUserNumericID());

        populateNewsfeed();
        setOnUpdateListener();

        swipeContainer.setEnabled(true);
        notLoggedView.setVisibility(View.GONE);
    }

    private void onUserLoggedOut() {
        removeUpdateListeners();
        notLoggedView.setVisibility(View.VISIBLE);
        swipeContainer.setEnabled(false);

    }

    /**
     * Both callbacks are created and cleared together, so checking one is enough; nulling them
     * makes a later call skip removal when nothing is registered.
     */
    private void removeUpdateListeners() {
        if (inboxChangedCallback != null) {
            Leanplum.getInbox().removeChangedHandler(inboxChangedCallback);
            Leanplum.getInbox().removeSyncedHandler(inboxSyncedCallback);
            inboxChangedCallback = null;
            inboxSyncedCallback = null;
        }
    }

    @Override
    public void onDestroy() {
        // Removing the handlers keeps the inbox from calling populateNewsfeed on a destroyed
        // fragment's views.
        if (inboxChangedCallback != null) {
            Leanplum.getInbox().removeChangedHandler(inboxChangedCallback);
            Leanplum.getInbox().removeSyncedHandler(inboxSyncedCallback);
        }
        super.onDestroy();
    }

    protected void populateNewsfeed() {

        // getUser is only reached here while logged in, because refresh is disabled and the inbox handlers are removed otherwise.
        Log.d("Leanplum", "userid: " + BaseApplication.getApplication().getLoginManager().getUser().getUserNumericID());
        Leanplum.setUserId(BaseApplication.getApplication().getLoginManager().getUser().getUserNumericID());

        // The message list is reversed in place and then handed to a new adapter, which is built
        // on every call.
        List<LeanplumInboxMessage> messages = Leanplum.getInbox().allMessages();
        // reverse the message order
        Collections.reverse(messages);

        Log.d("Inbox", String.valueOf(messages.size()));
        RecyclerView newsfeedRv = (RecyclerView) rootView.findViewById(R.id.newsfeed_list);
        // Setup the Adapter with the inbox messages
        final LeanplumInboxAdapter adapter = new LeanplumInboxAdapter(getActivity(), messages);
        // Stops a pull-to-refresh spinner once the list is rebuilt.
        swipeContainer.setRefreshing(false);
        newsfeedRv.setLayoutManager(new LinearLayoutManager(getActivity()));
        newsfeedRv.setAdapter(adapter);

        if (messages.isEmpty()) {
            rootView.findViewById(R.id.empty_text_newsfeed).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.empty_text_newsfeed).setVisibility(View.GONE);
        }
    }


    protected void setOnUpdateListener() {
        // Earlier handlers are removed first, so repeated log-in events leave exactly one pair
        // registered.
        removeUpdateListeners();

        inboxChangedCallback = new InboxChangedCallback() {
            @Override
            public void inboxChanged() {
                populateNewsfeed();
            }
        };

        Leanplum.getInbox().addChangedHandler(inboxChangedCallback);

        inboxSyncedCallback = new InboxSyncedCallback() {
            @Override
            public void onForceContentUpdate(boolean success) {
                populateNewsfeed();
            }
        };

        Leanplum.getInbox().addSyncedHandler(inboxSyncedCallback);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoggingEvent(LoggingEvent event) {
        // Any action other than LOG_IN is handled as a log-out.
        if (event.loggingAction.equals(LoggingEvent.LoggingAction.LOG_IN)) {
            onUserLoggedIn();

        } else {
            onUserLoggedOut();
        }
    }

}
