/*
 * Receiver for outgoing call broadcasts. When the native-dialer preference is on and interception
 * is enabled, it clears the result data so the system drops the call. It then starts
 * NativeDialerDialog in a new task with the dialled number. If interceptEnabled is false, that one
 * call passes untouched and the flag is set back to true.
 */
package com.valvilix.tpdialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OutgoingCallInterceptor extends BroadcastReceiver {
	static boolean interceptEnabled = true; 
	@Override
	public void onReceive(Context context, Intent intent) {
		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean isNativePhoneApp = prefs.getBoolean("pref_key_native_dialer", false);
		if (isNativePhoneApp && interceptEnabled) {
			this.setResultData(null);

			Intent dialogIntent = new Intent(context, NativeDialerDialog.class);
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.putExtra("number_to_dial", number);
			context.startActivity(dialogIntent);
		} else if (!interceptEnabled) {
			interceptEnabled = true;
		}
	}
}
