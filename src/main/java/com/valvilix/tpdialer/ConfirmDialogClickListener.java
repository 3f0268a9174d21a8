package com.valvilix.tpdialer;

import android.content.DialogInterface;
import android.os.Message;

/**
 * Click listener for the dialog box.
 * Posts an empty message on the main-handler queue on button-click
 */

class ConfirmDialogClickListener implements DialogInterface.OnClickListener {

    final SettingsActivity activity;

    ConfirmDialogClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The pressed button is ignored, so every button posts the same message.
        Message.obtain(MainActivity.sharedHandler, 0).sendToTarget();
    }
}
