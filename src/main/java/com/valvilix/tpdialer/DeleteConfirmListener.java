/*
 * Carries out a confirmed delete from the call log bar. CallLogActionModeCallback captures the
 * checked row ids, their count and the active mode when it shows the dialog. On the positive
 * button, this listener deletes each id from the call log table, reloads the list, closes the bar
 * and shows a count toast. Any other button does nothing here.
 */
package com.valvilix.tpdialer;

import android.content.DialogInterface;
import android.support.v7.view.ActionMode;
import android.widget.Toast;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final CallLogActionModeCallback callback;
    final ActionMode actionMode;
    final long[] checkedIds;
    final int count;

    DeleteConfirmListener(CallLogActionModeCallback callLogActionModeCallback, long[] checkedIds, int count, ActionMode mode) {
        this.callback = callLogActionModeCallback;
        this.checkedIds = checkedIds;
        this.count = count;
        this.actionMode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Each id is deleted with its own statement, using the id as a bound argument.
                if (checkedIds.length > 0) {
                    for (final long checkedId : checkedIds) {
                        final String[] args = {String.valueOf(checkedId)};
                        callback.fragment.database.delete(DialerDatabaseHelper.CALL_LOGS_TABLE,
                                "_id LIKE ?", args);
                    }
                }
                // The reload runs as a background task, so the list refreshes after the toast
                // appears.
                callback.fragment.loadCallLogs();
                String toastMessage = "";
                // The count shown is the number of ids that were checked: 1 gives "1 record
                // deleted" and 4 gives "4 records deleted".
                if (count < 2) {
                    toastMessage = count + " record deleted";
                } else {
                    toastMessage = count + " records deleted";
                }
                // Finishing the mode triggers onDestroyActionMode, which unchecks every row and
                // clears the fragment's reference to the mode.
                actionMode.finish();
                Toast.makeText(callback.fragment.getActivity()
                        .getApplicationContext(), toastMessage, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
