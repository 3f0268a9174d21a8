/*
 * On the boot-completed broadcast, launches MainActivity if the autostart preference is set. The
 * new-task flag is needed because a receiver's context is not an activity. The preference is read
 * before the action check, and other actions are ignored.
 */
package com.valvilix.tpdialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class StartAppAtBootReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive( Context context, Intent intent )
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean startOnBoot = prefs.getBoolean("pref_key_autostart", false);
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
			if (startOnBoot) {
				Intent launchIntent = new Intent(context, MainActivity.class);
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			}
		}
	}
}
