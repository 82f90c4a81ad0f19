/*
 * Lists the signed-in user's conversations whose sender field equals 1, most recently updated
 * first, using FirestoreMessagesFragment with a MessagesBuyingAdapter. After the superclass builds
 * the view, the inherited empty view is replaced with a layout whose browse button returns to
 * MainActivityWithFooter with an openInBrowse flag. Swipe to refresh is turned on, showLoading is
 * overridden to do nothing, and refreshList lets other code start a reload.
 */
package com.miretra.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.google.firebase.firestore.Query;
import com.miretra.R;
import com.miretra.MiretraApplication;
import com.miretra.activities.MainActivityWithFooter;
import com.miretra.adapters.FirestoreMessagesAdapter;
import com.miretra.adapters.MessagesBuyingAdapter;

@Deprecated
public class FirestoreMessagesBuyingFragment extends FirestoreMessagesFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mainView = super.onCreateView(inflater, container, savedInstanceState);

        // The old empty view's position is recorded so the replacement can be placed at the same
        // child index and keep its place in the parent's layout order.
        ViewGroup parent = (ViewGroup) emptyView.getParent();
        int index = parent.indexOfChild(emptyView);
        parent.removeView(emptyView);

        // The view is inflated against the parent without being attached, so it gets that parent's
        // layout params. The emptyView field now points to the new view, so any code that reads
        // the field afterwards gets the replacement.
        emptyView = inflater.inflate(R.layout.fragment_my_offers_no_items, parent, false);
        parent.addView(emptyView, index);

        swipeContainer.setEnabled(true);

        View btnBrowse = emptyView.findViewById(R.id.btn_browse);
        btnBrowse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MainActivityWithFooter.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing MainActivityWithFooter,
                // removes the activities above it, and delivers this intent to it instead of
                // creating a new instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                String openInBrowse = "openInBrowse";
                intent.putExtra(openInBrowse, true);
                startActivity(intent);
            }
        });

        return mainView;
    }

    @Override
    protected Query getQuery() {
        String collectionUrl = "userConversations/" + MiretraApplication.getApplication().getLoginManager().getUser().getUserNumericID() + "/conversations";
        // The path is built per user in the same way as the item messages list; only conversations
        // with sender equal to 1 are returned, sorted by dateUpdated, most recent first.
        return firestore.collection(collectionUrl)
                .orderBy("dateUpdated", Query.Direction.DESCENDING)
                .whereEqualTo("sender", Integer.valueOf(1));
    }

    @Override
    protected FirestoreMessagesAdapter getMessageListAdapter() {
        return new MessagesBuyingAdapter(this, messageList);
    }

    @Override
    public void showLoading() {
        //NO mostramos el loading
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_messages_buying;
    }

    /**
     * Lets outside code reload the list through the inherited onRefresh.
     */
    public void refreshList() {
        onRefresh();
    }

}
