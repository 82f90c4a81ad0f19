/*
 * Binds one of the user's own ads and runs its deletion. A click on delete captures the adapter
 * position and asks for confirmation. On yes, the item is removed from the adapter's list at once,
 * the shortened list is cached in preferences and count events are posted. Only then is a DELETE
 * request queued. On failure the item is put back, and the cache and count event are redone. The
 * adapter's item list is shared state that this holder edits directly, so its notify calls must
 * follow each change.
 */
package com.miretra.viewholders;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.R;
import com.miretra.adapters.MyAdsAdapter;
import com.miretra.events.ItemsNumberReducedEvent;
import com.miretra.events.MyAdsUpdateEvent;
import com.miretra.events.MyAdsZeroReachedEvent;
import com.miretra.models.ApiItem;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;
import com.miretra.utils.InternetConnectionManager;
import com.miretra.utils.PreferencesManager;

import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Extends PostViewHolder but overrides its inherited image, title and price views with this
 * layout's own ids.
 */
public class MyItemViewHolder extends PostViewHolder {
    /**
     * Owning adapter whose item list this holder removes from and reinserts into during a delete.
     */
    private MyAdsAdapter adapter;
    private TextView status, views, likes, messages, calls, actionButton;
    private View overflowMenuButton;
    private View deleteBtn, editBtn, vSeparator2;
    /**
     * Created afresh for each delete and cancelled by whichever request callback runs.
     */
    private ProgressDialog  mConnectionProgressDialog;

    public MyItemViewHolder(View view, MyAdsAdapter adapter) {
        // super runs first and looks up the post-row ids, and the next three lines then replace
        // picture, title and price. description keeps whatever the parent lookup found.
        super(view);
        this.adapter = adapter;
        picture = view.findViewById(R.id.my_item_image);
        title = view.findViewById(R.id.my_item_title);
        price = view.findViewById(R.id.my_item_price);
        status = view.findViewById(R.id.my_item_status);
        views = view.findViewById(R.id.my_item_views_text);
        likes = view.findViewById(R.id.my_item_likes_text);
        messages = view.findViewById(R.id.my_item_messages_text);
        calls = view.findViewById(R.id.my_item_calls_text);
        overflowMenuButton = view.findViewById(R.id.btn_item_menu);
        deleteBtn = view.findViewById(R.id.btn_delete);
        editBtn = view.findViewById(R.id.btn_edit);
        actionButton = view.findViewById(R.id.btn_item_action);
        vSeparator2=view.findViewById(R.id.v_separator2);
    }

    public TextView getStatus() {
        return status;
    }

    public View getOverflowMenuButton() {
        return overflowMenuButton;
    }

    public View getDeleteBtn() {
        return deleteBtn;
    }

    public View getEditBtn() {
        return editBtn;
    }

    public View getvSeparator2() {
        return vSeparator2;
    }

    public TextView getActionButton() {
        return actionButton;
    }

    public TextView getViews() {
        return views;
    }

    public TextView getLikes() {
        return likes;
    }

    public TextView getMessages() {
        return messages;
    }

    public TextView getCalls() {
        return calls;
    }

    public void onDeleteClick() {
        // The position is read at click time. getAdapterPosition can return -1 when the row is
        // being laid out or removed, and deleteItem rejects that.
        deleteDialog(getAdapterPosition());
    }

    private void deleteDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getDeleteBtn().getContext());
        builder.setTitle(R.string.M8T4XQ);
        builder.setMessage(R.string.M08NGR);
        // Not cancelable, so the user must choose yes or no. The no listener is empty because the
        // button dismisses the dialog by itself.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteItem(position);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    private void deleteItem(int position) {
        // Offline check comes first, so nothing is removed or cached when no request can be sent.
        if (!InternetConnectionManager.INSTANCE.isThereConnection()) {
            Toast.makeText(getDeleteBtn().getContext(),
                    InternetConnectionManager.INSTANCE.NO_CONNECTION_MESSAGE,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Guards against -1 and against a position that has gone stale since the dialog opened,
        // e.g. 3 in a list now of 3 items.
        if (position < 0 || position>=adapter.getItemCount())
            return;

        mConnectionProgressDialog = new ProgressDialog(getDeleteBtn().getContext(), R.style.Theme_MyDialog);
        mConnectionProgressDialog.setCanceledOnTouchOutside(false);
        mConnectionProgressDialog.show();

        // Optimistic removal: the row goes away before the server replies. The removed item and
        // its position are kept for the error callback to restore.
        ApiItem item = adapter.getItems().get(position);
        adapter.getItems().remove(item);
        adapter.notifyItemRemoved(position);
        // Rebinds the rows from the removed position onward so their shown positions match the
        // shortened list.
        adapter.notifyItemRangeChanged(position, adapter.getItemCount());

        if (adapter.getItemCount() == 0) {
            // Posted only when this removal emptied the list, before the count event below.
            EventBus.getDefault().post(new MyAdsZeroReachedEvent());
        }

        EventBus.getDefault().post(new ItemsNumberReducedEvent(adapter.getItemCount()));

        Type listType = new TypeToken<List<ApiItem>>() {
        }.getType();
        // Caches the list as it is after removal, so the cache matches what is on screen.
        String json = new Gson().toJson(adapter.getItems(), listType);
        PreferencesManager.INSTANCE.edit().putString("cachedItems", json).apply();

        new RequestBuilder(
                Request.Method.DELETE,
                ApiUrls.INSTANCE.getItemsUrl(item.getLongID()),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The callbacks can run after the row is recycled, so they reach the UI
                        // only through the adapter field and the delete button's context.
                        if (adapter == null) {
                            return;
                        }
                        try {
                            // Cancelling can throw if the dialog is already gone. The exception is
                            // printed so the success toast and the user data refresh still run.
                            mConnectionProgressDialog.cancel();
                        } catch (NullPointerException | IllegalStateException e) {
                            e.printStackTrace();
                        }
                        Context context = getDeleteBtn().getContext();
                        if (context != null) {
                            Toast.makeText(context, R.string.MGBH4B, Toast.LENGTH_LONG).show();
                            BaseApplication.getApplication().getLoginManager().updateUserLocalData();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (adapter == null) {
                            return;
                        }

                        // Reinserts at the original index if it is still inside the list,
                        // otherwise appends. E.g. position 1 with 2 items left goes back to index
                        // 1, but with 1 item left 1 > 0, so it is appended as the last row.
                        if (position <= adapter.getItemCount() - 1) {
                            adapter.getItems().add(position, item);
                            adapter.notifyItemInserted(position);
                            adapter.notifyItemRangeChanged(position, adapter.getItemCount());
                        } else {
                            adapter.getItems().add(item);
                            adapter.notifyItemInserted(adapter.getItemCount() - 1);
                        }
                        // Re-caches the list with the item restored, undoing the cache write made
                        // before the request.
                        PreferencesManager.INSTANCE.edit().putString("cachedItems", new Gson().toJson(adapter.getItems(), listType)).apply();
                        EventBus.getDefault().post(new ItemsNumberReducedEvent(adapter.getItemCount()));
                        // A count of 1 after restoring, as happens when the failed delete had
                        // emptied the list, also posts an update event with the item's id.
                        if (adapter.getItemCount() == 1) {
                            EventBus.getDefault().post(new MyAdsUpdateEvent(item.getLongID()));
                        }

                        VolleyLog.e("Delete my ad", "Error: " + error.getMessage());
                        try {
                            mConnectionProgressDialog.cancel();
                        } catch (NullPointerException | IllegalStateException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
        ).enqueue();
    }

}
