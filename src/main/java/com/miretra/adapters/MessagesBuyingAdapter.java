/*
 * Provides a message-thread list adapter built on FirestoreMessagesAdapter. It changes only the
 * row layout it inflates and how item picture URLs are turned into thumbnails.
 */
package com.miretra.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;
import com.miretra.fragments.FirestoreMessagesFragment;
import com.miretra.helpers.MiretraPicURLBuilder;
import com.miretra.models.MessageThread;
import com.miretra.viewholders.MessageThreadViewHolder;

import java.util.List;

public class MessagesBuyingAdapter extends FirestoreMessagesAdapter {


  public MessagesBuyingAdapter(FirestoreMessagesFragment firestoreMessagesFragment,
      List<MessageThread> messageThreads) {
    // Passes the fragment and thread list up to the parent, along with a fixed true flag.
    super(firestoreMessagesFragment, messageThreads, true);
  }


  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new MessageThreadViewHolder(LayoutInflater.from(parent.getContext())
        .inflate(R.layout.message_buying_item_row, parent, false));
  }

  @Override
  protected String getItemPicUrl(String itemPicUrl) {
    // Maps each item picture URL to its generic thumbnail URL before the parent uses it.
    return MiretraPicURLBuilder.genericThumbnail(itemPicUrl);
  }

}
