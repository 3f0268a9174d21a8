/*
 * Handles the exit confirmation buttons. Positive posts a what-0 message to the activity's handler
 * and then finishes the activity. Negative only dismisses the dialog, and any other button does
 * nothing.
 */
package com.valvilix.tpdialer;

import android.content.DialogInterface;
import android.os.Message;

class ExitDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	ExitDialogListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        switch (which){
        case DialogInterface.BUTTON_POSITIVE: {
        	Message msg = Message.obtain(activity.handler, 0);
        	msg.sendToTarget();
            activity.finish();
            break;
        }
        case DialogInterface.BUTTON_NEGATIVE: {
        	dialog.dismiss();
	        break;
        }
		}
	}
}
