/*
 * Lists Leanplum inbox messages in a RecyclerView, each row showing the title, a photo, the
 * delivery time as relative text and a read indicator. The photo is loaded with Glide from the
 * "itemPhoto" entry of the message's data, with a bundled placeholder when the data or that entry
 * is missing. Tapping a row marks its message read and grays the indicator, and the delete button
 * calls remove on the message. New messages are appended through addLeanplumInboxMessages.
 */
package com.miretra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.leanplum.LeanplumInboxMessage;
import com.miretra.R;
import com.miretra.viewholders.LeanplumMessageHolder;

import java.util.List;

import org.json.JSONException;
import org.ocpsoft.prettytime.PrettyTime;

public class LeanplumInboxAdapter extends RecyclerView.Adapter<LeanplumMessageHolder> {
    private List<LeanplumInboxMessage> leanplumInboxMessageList;
    private Context context;

    public LeanplumInboxAdapter(Context context, List<LeanplumInboxMessage> leanplumInboxMessageList) {
        this.leanplumInboxMessageList = leanplumInboxMessageList;
        this.context = context;
    }

    /**
     * Appends in reverse of the given order: with existing [X] and input [A, B, C] the list
     * becomes [X, C, B, A]; then every row is redrawn.
     */
    public void addLeanplumInboxMessages(List<LeanplumInboxMessage> leanplumInboxMessages) {
        for(int i = leanplumInboxMessages.size() - 1; i >= 0; i--) {
            leanplumInboxMessageList.add(leanplumInboxMessages.get(i));
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LeanplumMessageHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        View leanplumMessageView = layoutInflater.inflate(R.layout.newsfeed_message_row, viewGroup, false);
        return new LeanplumMessageHolder(leanplumMessageView);
    }

    @Override
    public void onBindViewHolder(@NonNull LeanplumMessageHolder leanplumMessageHolder, int i) {
        LeanplumInboxMessage leanplumInboxMessage = leanplumInboxMessageList.get(i);
        leanplumMessageHolder.getTitle().setText(leanplumInboxMessage.getTitle());

        try {
            // Both fallback branches set the placeholder, which also replaces a picture left in a
            // recycled holder. A JSONException from getString is only printed, leaving the image
            // view as it was.
            if(leanplumInboxMessage.getData() != null)
                if(leanplumInboxMessage.getData().has("itemPhoto")) {
                    String itemPhotoUrl = leanplumInboxMessage.getData().getString("itemPhoto");
                    Glide.with(context)
                            .load(itemPhotoUrl)
                            .into(leanplumMessageHolder.getImage());
                } else
                    leanplumMessageHolder.getImage().setImageResource(R.drawable.noimage);
            else
                leanplumMessageHolder.getImage().setImageResource(R.drawable.noimage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // PrettyTime formats against the current time, giving phrases such as minutes or days ago.
        PrettyTime prettyTime = new PrettyTime();
        String date = prettyTime.format(leanplumInboxMessage.getDeliveryTimestamp());
        leanplumMessageHolder.getDate().setText(date);

        // The filter is set or cleared on every bind so a recycled row does not keep another
        // message's gray indicator.
        if(leanplumInboxMessage.isRead())
            leanplumMessageHolder.getReadStatus().setColorFilter(ContextCompat.getColor(context, R.color.lighter_gray));
        else
            leanplumMessageHolder.getReadStatus().clearColorFilter();

        setItemClickListeners(leanplumMessageHolder, i);
    }

    /**
     * Position is captured when the row is bound; the handlers act on whatever message sits at
     * that index when tapped.
     */
    private void setItemClickListeners(final LeanplumMessageHolder holder, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                leanplumInboxMessageList.get(position).read();
                // Rebinding through notifyItemChanged reapplies the gray filter from isRead; the
                // two lines after it gray the indicator at once as well.
                notifyItemChanged(position);
                holder.getReadStatus().setColorFilter(ContextCompat.getColor(context, R.color.lighter_gray));
                ImageView readStatus = view.findViewById(R.id.newsfeed_message_indicator);
                readStatus.setColorFilter(ContextCompat.getColor(context, R.color.lighter_gray));
            }
        });

        holder.getBtnDelete().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leanplumInboxMessageList.get(position).remove();
            }
        });
    }

    @Override
    public int getItemCount() {
        return leanplumInboxMessageList.size();
    }

    @Override
    public long getItemId(int position) {
        // IDs equal positions, so an item's ID changes when entries before it shift.
        return position;
    }
}
