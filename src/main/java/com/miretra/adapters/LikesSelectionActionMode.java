/*
 * Runs the contextual action bar for likes selected in a MyLikesListAdapter. A single white delete
 * item opens a confirmation dialog. On confirm, every checked like is dropped from the adapter's
 * list and the list is redrawn. A DELETE request then goes out for each dropped like, and the mode
 * finishes. Ending the mode by any route calls the adapter's resetMessagesSelectionState, and
 * server results only produce log lines.
 */
package com.miretra.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.miretra.R;
import com.miretra.models.Like;
import com.miretra.sync.ApiUrls;
import com.miretra.sync.RequestBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LikesSelectionActionMode implements ActionMode.Callback {
    private static final String TAG = "LikesSelectionActnMode";

    /**
     * Resolved once in the constructor and used both to add the menu item and to recognise it on
     * click, so the two always match.
     */
    private final String DELETE_BTN_TEXT;
    private MyLikesListAdapter mAdapter;
    private Context context;

    /**
     * Package-private: only classes in this package can create it.
     */
    LikesSelectionActionMode(Context context, MyLikesListAdapter likesAdapter) {
        this.context = context;
        this.mAdapter = likesAdapter;

        DELETE_BTN_TEXT = this.context.getString(R.string.MDJUH2);
    }

    // Called when the action mode is created; startActionMode() was called
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuItem add = menu.add(DELETE_BTN_TEXT)
                .setIcon(R.drawable.icon_delete_24);
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Tints a mutated drawable white so other users of the same icon keep their look.
        add.getIcon().mutate().setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getTitle().equals(DELETE_BTN_TEXT)) {
            createAndShowDeleteConfirmationDialog(mode);
        }

        // Every item click is reported as handled, even one that is not the delete item.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mAdapter.resetMessagesSelectionState();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // No menu changes are needed when the mode is refreshed.
        return false;
    }

    private void createAndShowDeleteConfirmationDialog(final ActionMode mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.MXVSWH);

        // Deletion runs before mode.finish(), which calls onDestroyActionMode and so the adapter's
        // reset; the checked likes are therefore read before that reset.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                deleteSelectedLikes();
                mode.finish();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Collecting first and removing in one removeAll call avoids changing the list during the
     * for-each; with nothing checked no request is sent.
     */
    private void deleteSelectedLikes() {
        List<Like> likesToDelete = new ArrayList<>();
        for (Like like : mAdapter.getLikes()) {
            if(like.isChecked())
                likesToDelete.add(like);
        }

        mAdapter.getLikes().removeAll(likesToDelete);
        mAdapter.notifyDataSetChanged();

        for (final Like like : likesToDelete) {
            requestLikeDeletion(like.getId());
        }
    }

    /**
     * likeId is read inside the callbacks, which Java allows because the parameter is never
     * reassigned; a failed request leaves the like removed locally.
     */
    private void requestLikeDeletion(String likeId) {
        new RequestBuilder(Request.Method.DELETE, ApiUrls.INSTANCE.getDeleteLikeUrl(likeId),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Se borró el like " + likeId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        Log.e(TAG, "No se pudo borrar el like " + likeId);
                    }
                }).enqueue();
    }
}
