/*
 * Handles the two buttons of a dialog that holds a number to dial. The positive button hands the
 * number to this app's main screen as the "number_to_dial" extra. The negative button places the
 * call through the system call action and turns off the shared outgoing-call interception flag.
 * Both buttons close the dialog afterwards.
 */
package com.valvilix.tpdialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class NativeDialerClickListener implements DialogInterface.OnClickListener {

    final NativeDialerDialog dialog;

    NativeDialerClickListener(NativeDialerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {


        // Any other button value, such as a neutral button, does nothing and leaves the dialog
        // open.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:

                Intent intent = new Intent(dialog.getApplicationContext(), MainActivity.class);
                intent.putExtra("number_to_dial", dialog.numberToDial);
                dialog.startActivity(intent);
                dialog.finish();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                String uri = "tel:" + dialog.numberToDial;
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse(uri));
                dialog.startActivity(callIntent);
                // The flag is a static field on OutgoingCallInterceptor, so clearing it here
                // affects that class globally once the system call has been started.
                OutgoingCallInterceptor.interceptEnabled = false;

                dialog.finish();
                break;
        }
    }
}
