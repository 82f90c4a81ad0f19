/*
 * Runs the contextual action bar shown while messages are selected. It adds a white-tinted delete
 * action and asks for confirmation before deleting. Ending the mode by any route calls
 * onDestroyActionMode, which clears the adapter's selection state.
 */
package com.miretra.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;

import com.miretra.R;

public class MessagesSelectionActionMode implements ActionMode.Callback {

  private FirestoreMessagesAdapter mAdapter;
  private Context context;

  public MessagesSelectionActionMode(Context context, FirestoreMessagesAdapter mAdapter) {
    this.context = context;
    this.mAdapter = mAdapter;
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    String deleteText = context.getResources().getString(R.string.M86HGA);
    MenuItem deleteItem = menu.add(deleteText).setIcon(R.drawable.icon_delete_24);
    deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    // Mutating before tinting makes the color filter apply to this icon's own drawable state
    // rather than the state shared with other users of the same resource.
    deleteItem.getIcon()
        .mutate()
        .setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN);
    return true;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // False tells the framework the menu was not changed, since it is built once in
    // onCreateActionMode.
    return false;
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

    // The delete action is matched by its title, so this string must stay the same as the one used
    // to add the item.
    if (item.getTitle().equals(context.getResources().getString(R.string.M86HGA))) {
      createAndShowDeleteConfirmationDialog(mode);
    }
    // Returning true reports every click as handled, including clicks on other items.
    return true;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    mAdapter.resetMessagesSelectionState();
  }


  private void createAndShowDeleteConfirmationDialog(final ActionMode mode) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(R.string.MVJUQN);
    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        deleteSelectedMessages();
        // Finishing the mode after deleting calls onDestroyActionMode, which resets the adapter's
        // selection.
        mode.finish();
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Cancelling only closes the dialog; the action mode and the selection stay in place.
        dialog.dismiss();
      }
    });
    builder.create().show();
  }

  private void deleteSelectedMessages() {
    //TODO delete selected messages
  }
}
