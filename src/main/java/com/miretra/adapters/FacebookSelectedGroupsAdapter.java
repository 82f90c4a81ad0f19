/*
 * Shows each selected Facebook group as a row with its name and a share-state line whose text,
 * color and icon depend on the group's numeric share state. The constructor flattens the map of
 * groups into a list of entries so rows can be reached by position. onBindViewHolder reads the
 * group from that list and styles the holder, and getItemCount reports the list size. Only rows
 * with state 2 become clickable, opening NotMemberActivity with the group and the post id.
 */
package com.miretra.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.miretra.R;
import com.miretra.activities.NotMemberActivity;
import com.miretra.models.FacebookGroup;
import com.miretra.viewholders.FBSelectedGroupViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class FacebookSelectedGroupsAdapter extends RecyclerView.Adapter<FBSelectedGroupViewHolder> {

    private Context context;
    /**
     * Raw list of Map.Entry objects taken from the constructor's map; its order follows the map's
     * iteration order and is fixed after construction.
     */
    private List groups;
    private Long postId;

    public FacebookSelectedGroupsAdapter(Context context, Map<String, FacebookGroup> groups, Long postId) {

        this.context = context;
        // Copying the entries into a list gives the index access onBindViewHolder needs; entries
        // added to or removed from the map later do not change this list.
        this.groups = new ArrayList();
        this.groups.addAll(groups.entrySet());
        this.postId = postId;
    }

    @Override
    public FBSelectedGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fb_selected_group_item_view, parent, false);

        return new FBSelectedGroupViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FBSelectedGroupViewHolder holder, int position) {

        final FacebookGroup group = (FacebookGroup)((Map.Entry)groups.get(position)).getValue();
        holder.getName().setText(group.getName());
        // Holders are recycled, so any listener left by an earlier state-2 row is cleared first;
        // only the state-2 branch sets a new one.
        holder.getView().setOnClickListener(null);

        if(group.getShareState() == 1) {

            holder.getShareStateText().setText("");
            holder.getShareStateText().setTextColor(Color.GREEN);

            holder.getShareStateIcon().setImageResource(R.drawable.check);
            holder.getShareStateIcon().setColorFilter(Color.GREEN);
        } else if(group.getShareState() == 5) {

            holder.getShareStateText().setText(R.string.MJC4KD);
            holder.getShareStateText().setTextColor(
                    ContextCompat.getColor(context, R.color.orange));

            holder.getShareStateIcon().setImageResource(R.drawable.check);
            holder.getShareStateIcon().setColorFilter(ContextCompat.getColor(context, R.color.orange));
        } else {
            // States 2, 3 and 4 share the red warning color and icon set after this chain; they
            // differ only in the text and, for state 2, the click action.
            if(group.getShareState() == 2) {
                holder.getShareStateText().setText(R.string.MGYY1A);
                holder.getView().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Intent i = new Intent(context, NotMemberActivity.class);
                        i.putExtra("group", group);
                        i.putExtra("postId", postId);
                        context.startActivity(i);
                    }
                });
            }
            else if(group.getShareState() == 3) {
                holder.getShareStateText().setText("*Connection error*");
            }
            else if(group.getShareState() == 4) {
                holder.getShareStateText().setText("*Error*");
            }

            holder.getShareStateText().setTextColor(Color.RED);

            holder.getShareStateIcon().setImageResource(R.drawable.ic_warning);
            holder.getShareStateIcon().setColorFilter(Color.RED);
        }
    }

    @Override
    public int getItemCount() {
        return this.groups.size();
    }
}
