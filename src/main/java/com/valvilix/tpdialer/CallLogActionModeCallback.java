/*
 * Turns the call log's contextual action bar into a delete flow. When the bar opens, it inflates
 * the contextual menu into it. Its delete item reads the checked row ids from the fragment's list
 * and opens a confirmation dialog; a DeleteConfirmListener does the actual deletion. When the bar
 * closes, every row is unchecked and the fragment's actionMode reference is cleared, so the next
 * long click can start a fresh bar.
 */
package com.valvilix.tpdialer;

import android.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

final class CallLogActionModeCallback implements ActionMode.Callback {
    final CallLogFragment fragment;

    CallLogActionModeCallback(CallLogFragment callLogFragment) {
        this.fragment = callLogFragment;
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        boolean clicked = false;

        // Only the delete item is handled; any other item returns false, so the action mode gets
        // no handled signal for it.
        if (item.getItemId() == R.id.cab_action_delete) {
            // The ids are the _id values of the checked cursor rows, not list positions, so they
            // stay valid for the SQL delete after the list reloads.
            final long[] checkedIds = fragment.listView.getCheckedItemIds();
            final int count = checkedIds.length;

            final DeleteConfirmListener deleteDialogListener = new DeleteConfirmListener(this, checkedIds, count, mode);

            String titleMessage = "";
            // Picks singular or plural wording: a count of 1 (or 0) gives "Delete 1 record?",
            // while 3 gives "Delete 3 records?".
            if (count < 2) {
                titleMessage = "Delete " + count + " record?";
            } else {
                titleMessage = "Delete " + count + " records?";
            }
            // The same listener serves both buttons; it only acts on the positive one.
            new AlertDialog.Builder(fragment.getActivity())
                    .setMessage(titleMessage)
                    .setPositiveButton("Yes", deleteDialogListener)
                    .setNegativeButton("No", deleteDialogListener)
                    .setTitle("Delete?")
                    .setIcon(R.drawable.ic_menu_delete)
                    .show();
            clicked = true;
        }

        return clicked;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = fragment.getActivity().getMenuInflater();
        inflater.inflate(R.menu.contextual_menu, menu);
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears every check so that the next action mode starts with nothing selected; the rows
        // repaint through CallLogAdapter.getView.
        for (int i = 0; i < fragment.listView.getAdapter().getCount(); i++) { // Uncheck all the items
            fragment.listView.setItemChecked(i, false);
        }

        // The reference is cleared only if it still points at this mode, so a newer mode stored in
        // the fragment is not lost.
        if (mode == fragment.actionMode) {
            fragment.actionMode = null;
        }
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false; // Return false if nothing is done
    }
}
