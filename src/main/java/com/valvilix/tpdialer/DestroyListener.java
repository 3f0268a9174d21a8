package com.valvilix.tpdialer;

import android.content.DialogInterface;

/**
 * Ends the app, as message 0 does when the connection manager has not stopped.
 */
class DestroyListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	
	DestroyListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
		Runtime.getRuntime().gc();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
