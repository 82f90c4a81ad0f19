/*
 * Reuses the Firestore message-thread adapter but creates every row as a MessageThreadViewHolder
 * on the item_message_item_row layout.
 */
package com.miretra.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;
import com.miretra.fragments.FirestoreMessagesFragment;
import com.miretra.models.MessageThread;
import com.miretra.viewholders.MessageThreadViewHolder;

import java.util.List;

public class ItemMessagesListAdapter extends FirestoreMessagesAdapter {

    public ItemMessagesListAdapter(FirestoreMessagesFragment messagesListFragment, List<MessageThread> postList) {
        super(messagesListFragment, postList,false);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the same layout and holder.
        return new MessageThreadViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_item_row, parent, false));
    }
}
