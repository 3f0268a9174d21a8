/*
 * Dialog button handler that dismisses its dialog regardless of button, and stores the main
 * activity reference.
 */
package com.valvilix.tpdialer;

import android.content.DialogInterface;

class DismissWarningListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	DismissWarningListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
	}
}
