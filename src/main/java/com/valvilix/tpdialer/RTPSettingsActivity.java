/*
 * Screen for editing a fixed set of numeric RTP settings. onCreate fills each row of the settings
 * list, in child order, with a key from settingKeys. Each row's value comes from the private
 * RTPPrefsFile preferences, defaulting to 0. The list's last child is skipped in both passes. On a
 * save click, the rows are read back and written as key=value lines to config_rtp.cfg at the
 * external storage root, and also to the preferences.
 */
package com.valvilix.tpdialer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class RTPSettingsActivity extends ActionBarActivity  implements View.OnClickListener{
	LinearLayout settingsList;
	/**
	 * Keys are matched to list rows by index. This array therefore needs at least as many entries
	 * as the list has children minus one.
	 */
	String[] settingKeys = { 
		"isRandomPayloadOn",
		"payloadFrameCount",
		"jumbleType",
		"seqPosType",
		"seqIncType",
		"payloadEncryptType",
		"rtpHeaderType",
		"rtpFooterType",
		"pktEncryptType"
		};
	Button saveButton;
	SharedPreferences prefs;
	                      
    /* Checks if external storage is available for read and write */
	public boolean isExternalStorageMounted() {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}
	 
	@Override
	public void onClick(View v) {
		File file;
		OutputStream os;
		// When storage is not mounted, a click does nothing: no message, no file and no preference
		// update.
		if (isExternalStorageMounted()) {
			file = new File(Environment.getExternalStorageDirectory(), "config_rtp.cfg");
			try {
				// Opening the stream creates the file or truncates an existing one, so each save
				// replaces the whole file.
				os = new FileOutputStream(file);
				LinearLayout row;
				TextView titleText;
				EditText valueText;
				for (int i=0; i<settingsList.getChildCount()-1; ++i) {
					row = (LinearLayout) settingsList.getChildAt(i);
					titleText = (TextView) row.getChildAt(0);
					valueText = (EditText) row.getChildAt(1);
					// The key is read back from the row's title, which onCreate set from
					// settingKeys, so the file and the preferences use the same names.
					String key = titleText.getText().toString();
					String value = valueText.getText().toString();
					// A blank field is saved as 0, matching the default onCreate shows.
					if (value.length() == 0)
						value = "0";
					os.write((key + "=" + value + "\r\n").getBytes());
					SharedPreferences.Editor e = prefs.edit();
					e.putString(key, value);
					// Each row is committed separately, giving one synchronous preference write
					// per setting.
					e.commit();
				}
				Toast.makeText(this, "File Updated", Toast.LENGTH_SHORT).show();
				os.close();
			} catch (IOException e) {
				// Unable to write the file
				Log.w("ExternalStorage", "Error writing file", e);
			}
	    }
	}
	  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("RTPPrefsFile", MODE_PRIVATE);
		setContentView(R.layout.activity_rtpsettings);
		settingsList = (LinearLayout) findViewById(R.id.rtp_settings_list);
		for (int i=0; i<settingsList.getChildCount() - 1; ++i) {
			LinearLayout settingsLayout = (LinearLayout) settingsList.getChildAt(i);
			TextView title = (TextView) settingsLayout.getChildAt(0);
			EditText value = (EditText) settingsLayout.getChildAt(1);
			title.setText(settingKeys[i]);
			value.setText(prefs.getString(settingKeys[i], "0"));
			value.setInputType(InputType.TYPE_CLASS_NUMBER);
			value.setSelection(value.getText().length());
		}
		saveButton = (Button) findViewById(R.id.save_button);
		saveButton.setOnClickListener(this);
	}
}
