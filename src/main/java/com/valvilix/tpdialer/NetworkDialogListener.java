/*
 * Handles the buttons of the offline dialog from DialerUtils.showNetworkWarning. The positive
 * button opens the system wireless settings, and the neutral button only closes the dialog.
 */
package com.valvilix.tpdialer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class NetworkDialogListener implements DialogInterface.OnClickListener {
    final Context context;

    NetworkDialogListener(Context context) {
        // A context is kept because opening the settings screen needs one to start the activity.
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                context.startActivity(intent);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                dialog.dismiss();
                break;
            default:
                break;
        }
    }
}
