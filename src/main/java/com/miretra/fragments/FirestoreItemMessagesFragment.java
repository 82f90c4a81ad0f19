/*
 * Lists the signed-in user's conversations about one post, most recently updated first, using
 * FirestoreMessagesFragment with an ItemMessagesListAdapter. The post id is taken from the
 * arguments under BUNDLE_POST_ID before the superclass builds the view, and getQuery filters on
 * it. The empty state shows its own message and hides the post-item button, and showLoading is
 * overridden to do nothing.
 */
package com.miretra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.firestore.Query;
import com.miretra.R;
import com.miretra.MiretraApplication;
import com.miretra.adapters.FirestoreMessagesAdapter;
import com.miretra.adapters.ItemMessagesListAdapter;

public class FirestoreItemMessagesFragment extends FirestoreMessagesFragment {

    public static final String BUNDLE_POST_ID = "postID";
    private Long postID;

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_messages;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // When the arguments have no id, 0 is used, and the query then matches only
            // conversations whose postID is 0; with no arguments at all, postID stays null.
            postID = arguments.getLong(BUNDLE_POST_ID, 0L);
        }

        View mainView = super.onCreateView(inflater, container, savedInstanceState);

        mainView.findViewById(R.id.swipe_refresh).setPadding(0, 0, 0, 0);

        // emptyView is an inherited field that is only usable after super.onCreateView has run,
        // which is why these steps come after that call.
        TextView tvEmptyMessage = emptyView.findViewById(R.id.empty_message_text);
        tvEmptyMessage.setText(R.string.MFB0PE);

        View btnPostItem = emptyView.findViewById(R.id.btn_post_item);
        btnPostItem.setVisibility(View.GONE);

        return mainView;
    }

    @Override
    protected FirestoreMessagesAdapter getMessageListAdapter() {
        return new ItemMessagesListAdapter(this, messageList);
    }

    @Override
    public void showLoading() {
        //No mostrar el loading
    }

    @Override
    protected Query getQuery() {
        // For a user whose numeric ID is 42, the path is userConversations/42/conversations; a
        // logged-in user is required, because getUser() is dereferenced directly.
        String collectionUrl = "userConversations/" + MiretraApplication.getApplication().getLoginManager().getUser().getUserNumericID() + "/conversations";
        return firestore.collection(collectionUrl)
                .whereEqualTo("postID", postID)
                .orderBy("dateUpdated", Query.Direction.DESCENDING);
    }
}
