/*
 * Main preferences screen built from R.xml.preferences. On creation it puts a toolbar above the
 * list, whose navigation button goes to a save listener. It also fills every summary and gives
 * each text preference a click listener. While resumed, it watches for preference changes. An
 * opcode change sets opcodeChanged and raises a non-cancelable exit dialog. Credential edits set
 * credentialsChanged, and a caller ID change is sent to SettingsTunnel. On destroy, an opcode
 * change only messages MainActivity's shared handler. Otherwise loudness and jitter settings are
 * applied, and the account re-registers if credentials changed. Back leaves only once the
 * credentials pass validation.
 */
package com.valvilix.tpdialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valvilix.net.ConnectionManager;
import com.valvilix.net.ProvisioningManager;

import org.pjsip.pjsua2.SettingsTunnel;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Maps a stored int step, default 4, to a level centred on 1.0, with each step worth 0.1. So 4
	 * gives 1.0, 0 gives 0.6 and 10 gives 1.6. The value must be stored as an int, since getInt
	 * throws on another type.
	 */
	public static double getLoudnessLevel(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int val = prefs.getInt(key, 4);
		return (val - 4) / 10.0 + 1.0;
	}

	/**
	 * Static, so it lasts from the change listener until onDestroy reads it and resets it.
	 */
	static boolean credentialsChanged = false;
	
	/**
	 * Descends through groups depth-first and attaches listeners only to leaf EditTextPreferences.
	 */
	private void attachEditClickListeners(Preference preference) {
		// Attach click listeners to every EditTextPreference
		if (preference instanceof PreferenceGroup) {
			PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
			for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++)
				attachEditClickListeners(preferenceGroup.getPreference(i));
		} else if (preference instanceof EditTextPreference) 
			preference.setOnPreferenceClickListener(new EditTextPreferenceClickListener(this));
	}
	
	private void updateSummaries(Preference preference) {
		if (preference instanceof PreferenceGroup) {
			PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
			for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
				updateSummaries(preferenceGroup.getPreference(i));
			}
		} else {
			updateSummary(preference);
		}
	}

	/**
	 * A list preference shows its selected entry's label. A text preference whose title contains
	 * "assword" is masked as six asterisks, and one whose title contains "IVR" keeps its existing
	 * summary. Other text preferences show their entered text.
	 */
	private void updateSummary(Preference preference) {
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;
			preference.setSummary(listPref.getEntry());
		}
		if (preference instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) preference; 
			if (preference.getTitle().toString().contains("assword")) {
	            preference.setSummary("******");
	        } else if (preference.getTitle().toString().contains("IVR")) {
	        } else {
	            preference.setSummary(editTextPref.getText());
	        }
		}
	}

	/**
	 * Once set, onDestroy skips applying audio and credential settings and only sends the handler
	 * message.
	 */
	public boolean opcodeChanged;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Climbs three parents from the list view to reach the enclosing layout. The toolbar goes
		// in at index 0 so it sits above the preferences. The casts depend on that exact
		// hierarchy.
		LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
		if (root != null) {
			Toolbar bar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.preferences_toolbar, root, false);
			root.addView(bar, 0); // insert at top
			bar.setNavigationOnClickListener(new SettingsSaveClickListener(this));
			bar.setTitle(getTitle());
			bar.setTitleTextColor(Color.WHITE);
		}
		// Summaries are filled once here; later refreshes come per key through
		// onSharedPreferenceChanged.
		updateSummaries(getPreferenceScreen());
		attachEditClickListeners(getPreferenceScreen());
	}

	/**
	 * Checks the username, then the password, after trimming; the first failure shows a toast and
	 * returns false. Trimming lets leading and trailing spaces pass, while inner spaces fail.
	 */
	public boolean validateCredentials() {
		boolean valid = false;
		String userName = getPreferenceScreen().getSharedPreferences().getString("pref_key_username", "").trim();
		String userPassword = getPreferenceScreen().getSharedPreferences().getString("pref_key_password", "").trim();
		String opcodeReceived = getPreferenceScreen().getSharedPreferences().getString("pref_key_opcode", "").trim();
		if (TextUtils.isEmpty(userName)) {
			valid = false;
			Toast.makeText(getApplicationContext(), "Username can't be empty",Toast.LENGTH_SHORT).show();
		} else if (userName.contains(" ")) {
			valid = false;
			Toast.makeText(getApplicationContext(),"Space not allowed in Username", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(userPassword)) {
			valid = false;
			Toast.makeText(getApplicationContext(), "Password can't be empty",Toast.LENGTH_SHORT).show();
		} else if (userPassword.contains(" ")) {
			valid = false;
			Toast.makeText(getApplicationContext(),"Space not allowed in Password", Toast.LENGTH_SHORT).show();
		} else {
			valid = true;
		}
		return valid;
	}

	@Override
	public void onBackPressed() {
		// While the credentials are invalid, back is swallowed and the user stays on the screen
		// with the toast explaining why.
		if(validateCredentials())
			super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (opcodeChanged) {
			Message msg = Message.obtain(MainActivity.sharedHandler, 0);
			msg.sendToTarget();
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			double micLoudnessLevel = getLoudnessLevel(this, "pref_key_mic_level");
			double speakerLoudnessLevel = getLoudnessLevel(this, "pref_key_speaker_level");
	        Log.d("ng", "LoudMic=  "+micLoudnessLevel);
	        Log.d("ng", "LoudSpeak=  "+speakerLoudnessLevel);
			// Loudness is sent only when a session exists and configuration has been received; the
			// jitter flag is set regardless.
			if (ConnectionManager.session != null && ProvisioningManager.configReceived) {
					SettingsTunnel.setLoudnessValue(micLoudnessLevel, speakerLoudnessLevel);	
			}
			boolean debug = prefs.getBoolean("pref_key_debug", false);
			SettingsTunnel.setJitterAnalysis(debug ? 1 : 0);

			if (credentialsChanged) {
		        // Blanks the shown registration status and refreshes it before registering the
		        // account again.
		        MainActivity.registrationStatus = " ";
		        MainActivity.updateStatusText();
		        MainActivity.registerAccount();
			}
			// Reset only on this path; after an opcode change the flag keeps its value.
			credentialsChanged = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only between onResume and onPause, so changes made while
		// paused are not handled here.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any exception in this handler is caught and ignored, so a failing step silently skips
		// the steps after it.
		try {
			if("pref_key_opcode".equals(key)) {
				// Only a non-empty new opcode raises the prompt. The dialog cannot be cancelled by
				// back or an outside touch, so YES is the only way out.
				if(!TextUtils.isEmpty(sharedPreferences.getString("pref_key_opcode",""))) {
					opcodeChanged = true;
					AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
					alertDialog.setMessage("Opcode has changed. Please click YES to exit the app ");
					alertDialog.setButton("YES", new ConfirmDialogClickListener(this));
					alertDialog.show();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.setCancelable(false);
				}
			}
			if(("pref_key_username".equals(key) || "pref_key_password".equals(key)))
			credentialsChanged = true;
			if("pref_key_callerid".equals(key)) {
				// An empty caller ID falls back to the username before it is sent to
				// SettingsTunnel.
				String callerId = sharedPreferences.getString("pref_key_callerid","");
				if(callerId == null || callerId.equals("")) {
					callerId = sharedPreferences.getString("pref_key_username","");
				}
				SettingsTunnel.setCallerId(callerId);
			}
		    Preference changedPref = findPreference(key);
		    // Set summary to be the user-description for the selected value
		    updateSummary(changedPref);
		} catch (Exception e) {}
	}
	@Override 
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("ng", "Inside Settttttttttdjfgvjb");
		boolean result = false;
		// An outside touch closes the screen without the credential check that back performs.
		if(MotionEvent.ACTION_OUTSIDE == event.getAction()) {
			Log.d("ng", "Inside Settttttttttdjfgvjbfvjbjbttttt");
			finish();
			result = true;
		} else 
			result = super.onTouchEvent(event);
		return result;
	}
}
