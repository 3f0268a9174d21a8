/*
 * Dismisses the dialog whose button was pressed, whatever the button, and does nothing else.
 */
package com.valvilix.tpdialer;

import android.content.DialogInterface;

class CallLimitListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	CallLimitListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
	}
}
