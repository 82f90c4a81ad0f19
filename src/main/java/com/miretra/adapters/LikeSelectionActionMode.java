/*
 * Drives the contextual action bar while likes are selected in a LikesAdapter. It adds one delete
 * item, and tapping it opens a confirmation dialog. Confirming removes every checked like from the
 * adapter's list and refreshes it, sends one DELETE request per removed like, then finishes the
 * mode. However the mode ends, onDestroyActionMode resets the adapter's selection. The list is
 * changed before any server answer, and request failures are only logged.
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

public class LikeSelectionActionMode implements ActionMode.Callback {
    private Context context;
    private LikesAdapter mLikesAdapter;

    public LikeSelectionActionMode(Context context, LikesAdapter likesAdapter) {
        this.context = context;
        this.mLikesAdapter = likesAdapter;
    }

    // Called when the action mode is created; startActionMode() was called
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The item is later recognised by its title text, so onActionItemClicked must compare
        // against the same string resource.
        MenuItem add = menu.add(context.getResources().getString(R.string.M86HGA))
                .setIcon(R.drawable.icon_delete);
        add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // mutate gives this item its own drawable state, so the tint does not spread to other uses
        // of the same icon.
        add.getIcon().mutate().setColorFilter(ContextCompat.getColor(context, R.color.light_gray), PorterDuff.Mode.SRC_IN);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getTitle().equals(context.getResources().getString(R.string.M86HGA))) {
            createAndShowDeleteConfirmationDialog(mode);
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs on back press as well as after mode.finish(), unchecking all likes and zeroing the
        // adapter's count.
        mLikesAdapter.resetSelectionState();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False reports that the menu was not changed.
        return false;
    }

    private void createAndShowDeleteConfirmationDialog(final ActionMode mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.MXVSWH);

        // Deletion must run before finish: finishing leads to onDestroyActionMode, which unchecks
        // every like, so reversing the order would find nothing to delete.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                deleteSelectedLikes();
                mode.finish();
            }
        });

        // Cancel leaves the selection and the action mode in place.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void deleteSelectedLikes() {
        // Checked likes are gathered first and removed in one call, avoiding changes to the list
        // while the for-each walks it; with nothing checked, no request is sent.
        List<Like> likesToDelete = new ArrayList<>();
        for (Like like : mLikesAdapter.getLikes()) {
            if(like.isChecked())
                likesToDelete.add(like);
        }

        mLikesAdapter.getLikes().removeAll(likesToDelete);
        mLikesAdapter.notifyDataSetChanged();

        for (final Like like : likesToDelete) {
            requestLikeDeletion(like.getId());
        }
    }

    /**
     * Each request's callbacks only log, so a like removed from the list stays removed even if the
     * server call fails.
     */
    private void requestLikeDeletion(String likeId) {
        new RequestBuilder(Request.Method.DELETE, ApiUrls.INSTANCE.getDeleteLikeUrl(likeId),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(LikeSelectionActionMode.class.getSimpleName(), "Se borró el like " + likeId);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d(LikeSelectionActionMode.class.getSimpleName(), "Error: " + error.getMessage());
                        Log.e(LikeSelectionActionMode.class.getSimpleName(),
                                "No se pudo borrar el like " + likeId);
                    }
                }).enqueue();
    }
}
