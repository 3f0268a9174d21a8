/*
 * Activity started in place of an intercepted call. It reads the number from the number_to_dial
 * extra and shows a Yes/No dialog asking whether to place the call with this app. Both buttons go
 * to one listener built with this activity.
 */
package com.valvilix.tpdialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

public class NativeDialerDialog extends Activity {
	String numberToDial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		numberToDial = intent.getStringExtra("number_to_dial");
		NativeDialerClickListener listener = new NativeDialerClickListener(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setMessage("Do you want to make this call using " + getResources().getString(R.string.app_name))
			.setPositiveButton("Yes", listener)
			.setNegativeButton("No", listener)
			.setTitle(getResources().getString(R.string.app_name))
			.setIcon(R.drawable.ic_launcher);
		builder.show();
	}
}
