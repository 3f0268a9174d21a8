/*
 * Runs the in-call screen for the SIP call held in MainActivity.activeCall. onCreate binds the
 * views, saves the audio manager's mode, speaker and mute state, reads the call info and starts a
 * contacts lookup for the remote number. Call-state changes arrive as handler messages with what
 * == 2 carrying a CallInfo, and handleMessage passes them to updateCallState, which drives the
 * ringtone, the proximity lock, the audio mode, the duration timer and which buttons show. The
 * speaker, mute, hold and dialpad toggles each flip a boolean field and mirror it in the audio
 * manager or the call and in the button's look. Hanging up writes a row to the call_logs table,
 * finishes the activity and ends the call, and onDestroy restores the saved audio state.
 */
package com.valvilix.tpdialer;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;

import com.valvilix.net.DevicePacketBuilder;

/**
 * Nearly every method catches Exception and logs it under tag "ng" instead of letting it
 * propagate. Because handler is built with this as its callback, messages posted to it run
 * handleMessage on the thread that created the activity.
 */
public class CallActivity extends ActionBarActivity implements Handler.Callback, LoaderCallbacks,  View.OnClickListener {
	
    /**
     * Flips speakerOn first and then sets the phone speaker to match. The button shows
     * ic_speaker_off with the dark theme background while the speaker is on, and ic_speaker_on on
     * a transparent background while it is off.
     */
    final void toggleSpeaker() {
    	try {
    		
	        speakerOn = !speakerOn;
	        if (speakerOn) {
	            audioManager.setSpeakerphoneOn(true);
	            speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_off));
	            speakerButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
	        } else {
	            audioManager.setSpeakerphoneOn(false);
	            speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_on));
	            speakerButton.setBackgroundColor(Color.TRANSPARENT);
	        }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }
    
    /**
     * Static and reached through MainActivity.appContext, so it needs no CallActivity instance. It
     * stores call_type 2 with an empty duration. The contact lookup reads the columns by their
     * position in phoneLookupColumns (2 display name, 4 thumbnail).
     */
    public static void logMissedCall(String number) {
        try {
        	Log.d("ng", "MISSED CALL");
        	DialerDatabaseHelper dbHelper = new DialerDatabaseHelper(MainActivity.appContext);
        	SQLiteDatabase db = dbHelper.getWritableDatabase();
        	ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("date_time", DialerUtils.getCurrentDateTime());
            // call_type 2 is the same code onCreate uses for incoming calls.
            values.put("call_type", 2);
            values.put("duration", "");

            Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            Cursor cursor = MainActivity.appContext.getContentResolver().query(phoneUri, phoneLookupColumns, null, null, null);
            String name = null, thumbUri = null, photoUri = null;
            // With no matching contact the row is still inserted, only without name and
            // thumbnail_uri.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(2);
                thumbUri = cursor.getString(4);
                photoUri = cursor.getString(5);

                values.put("name", name);
                values.put("thumbnail_uri", thumbUri);
            } else {
            	Log.d("ng", "Started uploadcontactphoto: Contact Not Found @ "+  number);
            }

            // The insert runs in both branches, and the cursor and helper are closed only after
            // it.
            db.insert("call_logs", null, values);
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
        	Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }

    /**
     * A null ci changes nothing but the status label, which is set to the empty string. Below
     * CONFIRMED the screen depends on the role: an incoming (UAS) call rings and shows the accept
     * and decline layout, while an outgoing call shows the hangup and in-call buttons. At
     * CONFIRMED and later the audio mode is set, the timer starts, and on DISCONNECTED the call is
     * closed down.
     */
    private void updateCallState(CallInfo ci) {
    	try {
	        String stateText = "";
	        TextView statusTextView = (TextView)findViewById(R.id.call_status);
	        LinearLayout incomingLayout = (LinearLayout)findViewById(R.id.call_incoming_layout);
	        if (ci != null) {
	            // An outgoing call takes the proximity lock on its first state update. An incoming
	            // call waits until it is confirmed (the isOutgoing check further down).
	            if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC && proximityWakeLock != null && !proximityWakeLock.isHeld()) {
	                proximityWakeLock.acquire();
	            }
	
	            // The comparison uses swigValue, so it relies on the pjsip_inv_state enum being
	            // ordered from early to late states.
	            if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
	                if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
	                	stateText = "Incoming call..";
	                    statusTextView.setText(stateText);
	                    // startRingtone returns early if the player is already playing, so
	                    // repeated early updates do not stack players.
	                    startRingtone();
	                    incomingLayout.setVisibility(View.VISIBLE);
	                } else {
	                	hangupButton.setVisibility(View.VISIBLE);
	                	inCallButtons.setVisibility(View.VISIBLE);
	                	stateText = ci.getStateText();
	                	// Relabels the pjsip state text for display, for example "EARLY" becomes
	                	// "PROGRESS..." and "CONNECTING" becomes "CONNECTED".
	                	if (stateText.equalsIgnoreCase("EARLY")) 
	                		stateText = "PROGRESS...";
	                	else if (stateText.equalsIgnoreCase("CONNECTING")) 
	                		stateText = "CONNECTED";
	                }
		
	                // CONNECTING means the call was answered but not yet confirmed, so ringing
	                // stops here rather than waiting for CONFIRMED.
	                if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()) {
	                    stopRingtone();
	                }
	            } else if (ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
	        		// The echo mode preference defaults to true when unset, which picks
	        		// MODE_IN_COMMUNICATION on API 11 and above.
	        		boolean useEchoMode = preferences.getBoolean("pref_key_echo_mode", true);
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && useEchoMode) {
	                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	                } else {
	                    audioManager.setMode(AudioManager.MODE_IN_CALL);
	                }
	                incomingLayout.setVisibility(View.GONE);
	                stopRingtone();
	
	                if (!isOutgoing && proximityWakeLock != null && !proximityWakeLock.isHeld()) {
	                    proximityWakeLock.acquire();
	                }
	
	                stateText = ci.getStateText();
	                
	                if (stateText.equalsIgnoreCase("CONFIRMED")) 
	                	stateText = "CONNECTED";
	                
	                // Setting the base to the current elapsed time makes the chronometer read
	                // 00:00 at confirmation. saveCallLog later stores its displayed text as the
	                // duration.
	                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED){
	                	durationView.setVisibility(View.VISIBLE);
	                	durationView.setBase(SystemClock.elapsedRealtime());
	                    durationView.start();
	                	
	                	hangupButton.setVisibility(View.VISIBLE);
	                	inCallButtons.setVisibility(View.VISIBLE);
	                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
	                    callEnded = true;
	                    durationView.stop();
	                    
	                    hangupButton.setVisibility(View.VISIBLE);
	                	hangupButton.setBackgroundColor(Color.GRAY);
	                	hangupButton.setEnabled(false);
	                	inCallButtons.setVisibility(View.GONE);
	                    stateText = "Call disconnected";
	                    
	                    // A new ToneGenerator is made on each disconnect update, and onDestroy
	                    // releases only the one this field holds last.
	                    disconnectTone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
	                    disconnectTone.startTone(ToneGenerator.TONE_CDMA_ONE_MIN_BEEP, 100);
	                    handler.postDelayed(new AutoHangupRunnable(this), 500);
	                }
	            }
	        }
	        // Runs for every path, so a state text that matched no relabel rule is shown exactly
	        // as pjsip gave it.
	        statusTextView.setText(stateText);
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }
    
    /**
     * Same pattern as toggleSpeaker: micMuted flips, the microphone mute follows it, and the dark
     * background marks the muted state.
     */
    final void toggleMute() {
    	try {
    		
	        micMuted = !micMuted;
	        if (micMuted) {
	            audioManager.setMicrophoneMute(true);
	            micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off));
	            micButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
	        } else {
	            audioManager.setMicrophoneMute(false);
	            micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_on));
	            micButton.setBackgroundColor(Color.TRANSPARENT);
	        }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }
    
    /**
     * Hold uses setHold with default parameters, and resume sends a re-INVITE with the
     * PJSUA_CALL_UNHOLD flag. If either call throws, onHold is put back and the button is left
     * unchanged, so the button keeps matching the call.
     */
    final void toggleHold() {
    	try {
    		
	        onHold = !onHold;
	        if (onHold) {
                CallOpParam prm = new CallOpParam();
                
                try {
    	            // A null activeCall throws here and lands in the inner catch, so onHold
    	            // reverts to false.
    	            MainActivity.activeCall.setHold(prm);
                } catch (Exception e) {
                    e.printStackTrace();
                    onHold = false;
                    return;
                }
	            
	            holdButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
	            holdButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
	        } else {
                CallOpParam prm = new CallOpParam();
                prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());

                try {
                    MainActivity.activeCall.reinvite(prm);
                } catch (Exception e) {
                    e.printStackTrace();
                    onHold = true;
                    return;
                }

	            holdButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_hold));
	            holdButton.setBackgroundColor(Color.TRANSPARENT);
	        }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }
    
    /**
     * Each time the dialpad is shown, the key labels and click listeners are set again.
     * dialpadKeyIds, dialpadNumberStrings and dialpadLetterStrings are read by the same index i,
     * so all three must stay the same length (12) and in the same key order.
     */
    final void toggleDialpad() {
    	try {
    		
	        dialpadVisible = !dialpadVisible;
	        if (dialpadVisible) {
	        	Resources resources = getResources();
	            for (int i = 0; i < dialpadKeyIds.length; i++) {
	            	FrameLayout key = (FrameLayout)findViewById(dialpadKeyIds[i]);
	            	TextView numberText = (TextView)key.findViewById(R.id.dialpad_key_number);
	            	TextView lettersText = (TextView)key.findViewById(R.id.dialpad_key_letters);
	            	String numberString = resources.getString(dialpadNumberStrings[i]);
	            	numberText.setText(numberString);
		            key.setContentDescription(numberString);
	            	
	            	// Keys whose layout has no letters view get only the number label.
	            	if (lettersText != null) {
	            		lettersText.setText(resources.getString(dialpadLetterStrings[i]));
	            	}
	
	            	key.setOnClickListener(this);
	            }
	            
	            // digitsField is only assigned here, and onClick appends to it. The keys get their
	            // listener in this same loop, so it is set before any key click arrives.
	            digitsField = (EditText)findViewById(R.id.digits);
	            digitsField.setCursorVisible(false);
	            detailHeader.setVisibility(View.GONE);
	            photoView.setVisibility(View.GONE);
	            dialpadView.setVisibility(View.VISIBLE);
	            // Height 0 with weight 1 makes the dialpad take the space left over in its parent.
	            // The cast requires that parent to be a LinearLayout.
	            dialpadView.getLayoutParams().height = 0;
	            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) dialpadView.getLayoutParams();
	            param.weight = 1.0f;
	            dialpadView.setLayoutParams(param);
	            addContactButton.setVisibility(View.INVISIBLE);
	            deleteButton.setVisibility(View.INVISIBLE);
	            dialpadButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
	        } else {
	            detailHeader.setVisibility(View.VISIBLE);
	            photoView.setVisibility(View.VISIBLE);
	            dialpadView.setVisibility(View.GONE);
	            dialpadButton.setBackgroundColor(Color.TRANSPARENT);
	        }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }

    /**
     * Completes the call_logs row built in onCreate with the chronometer text as the duration. If
     * the contact lookup finished first, the row also holds the name and thumbnail. It then stops
     * ringing and releases the proximity lock.
     */
    private void saveCallLog() {
    	try {
    		
	        callLogHelper = new DialerDatabaseHelper(this);
	        SQLiteDatabase db = callLogHelper.getWritableDatabase();
	
	        callLogValues.put("duration", getDurationText());
	        db.insert("call_logs", null, callLogValues);
	        callLogHelper.close();
	
	        stopRingtone();
	
	        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
	            proximityWakeLock.release();
	        }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }

    /**
     * Returns the chronometer's text, such as "01:23". It returns "00:00" when there is no
     * chronometer view and "" if reading the text throws.
     */
    private String getDurationText() {
        String durationText = "";
        try {
            durationText = (durationView != null) ? durationView.getText().toString() : "00:00";
        } catch (Exception e) {
        	Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
        }
        return durationText;
    }

    /**
     * Plays the raw ringtone in a loop on the ring stream.
     */
    private void startRingtone() {
    	try {
	        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) return;
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    		return;
    	}
    	// The first check runs in its own try, so a failing isPlaying logs the error and returns
    	// without building a player.
    	try {
	        Log.d("ng", "play tone 1");
	        Resources resources = getResources();
	        AssetFileDescriptor afd = resources.openRawResourceFd(R.raw.ringtone);
	        
	        ringtonePlayer = new MediaPlayer();
	        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
	        ringtonePlayer.setLooping(true);
	
	        try {
	            ringtonePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	            afd.close();
	            ringtonePlayer.prepare();
	        } catch (IOException e) {
	            ringtonePlayer.release();
	            return;
	        }
	        
	        ringtonePlayer.start();
	        Log.d("ng", "play tone 4");
    	} catch (Exception e) {
    	}
    }

    /**
     * Only stops playback. The player is released in onDestroy, and startRingtone builds a new one
     * the next time it is needed.
     */
    private void stopRingtone() {
    	try {
	        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
	            ringtonePlayer.stop();
	        }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }

    /**
     * Reads the first matching contact by column position in phoneLookupColumns (2 name, 4
     * thumbnail, 5 photo). It copies the name and thumbnail into callLogValues so the saved row
     * carries them. The screen then shows the name with the number below it, or just the number
     * when no name was found.
     */
    public void onContactLoaded(Loader loader, Cursor cursor) {
    	try {
    		
	        if (cursor.getCount() > 0) {
	            cursor.moveToFirst();
	
	            contactName = cursor.getString(2);
	            thumbnailUri = cursor.getString(4);
	            photoUri = cursor.getString(5);
	            
	            callLogValues.put("name", contactName);
	            callLogValues.put("thumbnail_uri", thumbnailUri);
	        }
	        if (contactName != null) {
	            nameView.setText(contactName);
	            numberView.setText(remoteNumber);
	            numberView.setVisibility(View.VISIBLE);
	        } else {
	            nameView.setText(remoteNumber);
	        }
	        if (photoUri != null) {
	            photoView.setImageURI(Uri.parse(photoUri));
	        } else {
	            photoView.setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
	        }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }
    
    /**
     * Answers with 200 OK. The screen itself changes only when the resulting state update arrives
     * through handleMessage.
     */
    public void acceptCall(View v) {
    	try {
    		
	        CallOpParam prm = new CallOpParam();
	        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
	        
	        try {
	        	MainActivity.activeCall.answer(prm);
	        }
	        catch (Exception e) {
	        	System.out.println(e);
	        }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }
    
    /**
     * saveCallLog runs first, while the chronometer still shows the call's duration. Then the
     * static uiHandler is cleared and the activity finishes before the call is hung up with 603
     * Decline.
     */
    public void hangupCall(View v) {
    	try {
    		
	        saveCallLog();
	        uiHandler = null;
	        finish();
	        
	        MainActivity.callConnecting = false;
	        TimeVal duration;
            
	        if (MainActivity.activeCall != null) {
	        	duration = new TimeVal();
	            CallOpParam prm = new CallOpParam();
	            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
	            try {
		            MainActivity.activeCall.hangup(prm);
	            }
	            catch (Exception e) {
	            	System.out.println(e);
	            }
	            
	            // When the call has no info, the packet is sent without a duration check and
	            // activeCall is cleared.
	            if(MainActivity.activeCall.getInfo() == null) {
		        	Log.d("ng", "Duration not found");
		            new DevicePacketBuilder().sendPacket();
		            MainActivity.activeCall = null;
		            return;
		        }

	            duration = MainActivity.activeCall.getInfo().getConnectDuration();
	        } else {
	        	// With no active call, the duration comes from MainActivity.lastCallDuration
	        	// instead of the call's connect duration.
	        	duration = MainActivity.lastCallDuration;
	        }
            // Combines seconds and milliseconds, for example 12 s and 500 ms give 12.5. The packet
            // is sent only when the result is non-zero, so 0 s and 0 ms send nothing.
            double callDuration = duration.getSec() + ((duration.getMsec())/1000.0);
            Log.d("ng", "Duration =" + callDuration);
            if(callDuration != 0) {
            	new DevicePacketBuilder().sendPacket();
            }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }
    
    @Override
    public void onBackPressed() {
        // avoid backing out of this activity
    }

    /**
     * Each dialpad key sends its DTMF digit to the active call when one exists, and always appends
     * the digit to digitsField.
     */
    @Override
    public void onClick(View v) {
    	try {
	        switch (v.getId()) {
	        case R.id.zero:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 0");
            		MainActivity.activeCall.dialDtmf("0");
            	}
	            digitsField.append("0");
	            break;
	        case R.id.one:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 1");
            		MainActivity.activeCall.dialDtmf("1");
            	}
	        	digitsField.append("1");
	            break;
	        case R.id.two:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 2");
            		MainActivity.activeCall.dialDtmf("2");
            	}
	        	digitsField.append("2");
	            break;
	        case R.id.three:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 3");
            		MainActivity.activeCall.dialDtmf("3");
            	}
	        	digitsField.append("3");
	            break;
	        case R.id.four:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 4");
            		MainActivity.activeCall.dialDtmf("4");
            	}
	        	digitsField.append("4");
	            break;
	        case R.id.five:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 5");
            		MainActivity.activeCall.dialDtmf("5");
            	}
	        	digitsField.append("5");
	            break;
	        case R.id.six:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 6");
            		MainActivity.activeCall.dialDtmf("6");
            	}
	        	digitsField.append("6");
	            break;
	        case R.id.seven:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 7");
            		MainActivity.activeCall.dialDtmf("7");
            	}
	        	digitsField.append("7");
	            break;
	        case R.id.eight:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 8");
            		MainActivity.activeCall.dialDtmf("8");
            	}
	        	digitsField.append("8");
	            break;
	        case R.id.nine:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf 9");
            		MainActivity.activeCall.dialDtmf("9");
            	}
	        	digitsField.append("9");
	            break;
	        case R.id.star:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf *");
            		MainActivity.activeCall.dialDtmf("*");
            	}
	        	digitsField.append("*");
	            break;
	        case R.id.pound:
	        	if (MainActivity.activeCall != null) {
            		Log.d("ng", "Dial Dtmf #");
            		MainActivity.activeCall.dialDtmf("#");
            	}
	        	digitsField.append("#");
	            break;
	        }
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }

    /**
     * Order matters here. uiHandler is published first, and the audio state is saved before
     * updateCallState can change the mode. remoteNumber must be set before initLoader, because
     * onCreateLoader reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
    		
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_call);
	        getSupportActionBar().hide();
	        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
	        // uiHandler stays pointing at this activity's handler until hangupCall sets it to
	        // null.
	        uiHandler = handler;
	        
	        dialpadVisible = false;
	        speakerOn = false;
	        onHold = false;
	        micMuted = false;
	        
	        inCallButtons = (LinearLayout)findViewById(R.id.incall_buttons);
	        statusView = (TextView)findViewById(R.id.call_status);
	        nameView = (TextView)findViewById(R.id.call_name);
	        numberView = (TextView)findViewById(R.id.call_number);
	        durationView = (Chronometer)findViewById(R.id.call_duration);
	        photoView = (ImageView)findViewById(R.id.call_photo);
	        hangupButton = (ImageButton)findViewById(R.id.call_hangup);
	        hangupButton.setOnClickListener(new HangupClickListener(this));
	        receiveButton = (ImageButton)findViewById(R.id.call_incoming_receive);
	        receiveButton.setOnClickListener(new AcceptCallClickListener(this));
	        incomingHangupButton = (ImageButton)findViewById(R.id.call_incoming_hangup);
	        incomingHangupButton.setOnClickListener(new DeclineCallClickListener(this));
	        speakerButton = (ImageButton)findViewById(R.id.speaker);
	        dialpadButton = (ImageButton)findViewById(R.id.dtmf_dialpad_button);
	        micButton = (ImageButton)findViewById(R.id.mic);
	        holdButton = (ImageButton)findViewById(R.id.hold);
	        dialpadView = (LinearLayout)findViewById(R.id.dialpad_view);
	        detailHeader =  (LinearLayout)findViewById(R.id.call_detail_header);
	        addContactButton = (ImageButton)findViewById(R.id.dialpad_add_contact);
	        deleteButton = (ImageButton)findViewById(R.id.deleteButton);
	        
	        dialpadButton.setOnClickListener(new KeypadToggleListener(this));
	        speakerButton.setOnClickListener(new SpeakerToggleListener(this));
	        micButton.setOnClickListener(new MuteToggleListener(this));
	        holdButton.setOnClickListener(new HoldToggleListener(this));
	
	        audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	        savedAudioMode = audioManager.getMode();
	        savedSpeakerOn = audioManager.isSpeakerphoneOn();
	        savedMicMuted = audioManager.isMicrophoneMute();
	
	        preferences = PreferenceManager.getDefaultSharedPreferences(this);
	
	        if (MainActivity.activeCall != null) {
		        try {
		        	currentCallInfo = MainActivity.activeCall.getInfo();
		        	updateCallState(currentCallInfo);
		        } catch (Exception e) {
		        	System.out.println(e);
		        }
	        } else {
	        	// With no active call, the static currentCallInfo from an earlier call or message
	        	// is used. If it is null, the status label is left empty.
	        	updateCallState(currentCallInfo);
	        }
	        
	        remoteNumber = getIntent().getStringExtra("number");
	        
	        // No "number" extra means the call is incoming, and the number is cut out of the
	        // remote URI between the first ':' and the first '@'. For example "sip:1001@host"
	        // gives "1001". A null currentCallInfo throws here, and the outer catch skips the rest
	        // of setup.
	        if (remoteNumber == null) {
	        	String remoteUri = currentCallInfo.getRemoteUri();
		        remoteNumber = currentCallInfo.getRemoteUri().substring(remoteUri.indexOf(':') + 1, remoteUri.indexOf('@'));
	            isOutgoing = false;
	        } else {
	            isOutgoing = true;
	        }

	        // Any call that is not UAS (incoming) gets its hangup and in-call buttons at once,
	        // without waiting for a state update.
	        if (currentCallInfo.getRole() != pjsip_role_e.PJSIP_ROLE_UAS) {
	            hangupButton.setVisibility(View.VISIBLE);
	        	inCallButtons.setVisibility(View.VISIBLE);
	        }
	
	        // Loader id 0 triggers onCreateLoader, which builds the PhoneLookup query from
	        // remoteNumber.
	        this.getSupportLoaderManager().initLoader(0, null, this);
	
	        callLogValues = new ContentValues();
	        callLogValues.put("number", remoteNumber);
	        callLogValues.put("date_time", DialerUtils.getCurrentDateTime());
	        // The call type is 0 for outgoing calls and 2 for incoming ones, and the duration is
	        // added later by saveCallLog.
	        callLogValues.put("call_type", isOutgoing ? 0 : 2);
	
	        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	        // Without a proximity sensor no proximity lock is made, and every use checks for null.
	        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
	        try {
	            // The wake-lock constant is read by reflection. If the field is not found or
	            // cannot be read, proximityWakeLock stays null.
	            int PROXIMITY_SCREEN_OFF_WAKE_LOCK = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
	            if (proximitySensor != null) {
	                proximityWakeLock = powerManager.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, "sensor");
	            }
	            else {
	            	proximityWakeLock = null;
	            }
	        }
	        catch (Exception e) {
	        	Log.d("sensor", "sensor error "+e);
	            proximityWakeLock = null;
	        }
	
	        // These flags turn the screen on, show the activity over the lock screen and keep the
	        // screen on while it is shown.
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }

    /**
     * Builds a PhoneLookup query for the URI-encoded remote number using the phoneLookupColumns
     * projection. It returns null if building the query throws.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
    	CursorLoader loader = null;
    	try {
	        Uri phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(remoteNumber));
	        loader = new CursorLoader(this, phoneUri, phoneLookupColumns, null, null, null);
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
        return loader;
    }

    /**
     * Undoes what the call changed: re-enables the keyguard, releases the proximity lock, the
     * ringtone player and the disconnect tone, and restores the saved audio mode, speaker and
     * mute state.
     */
    @Override
    protected void onDestroy() {
    	try {
	    	KeyguardManager keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
	    	KeyguardLock keyguardLock =  keyguardManager.newKeyguardLock(KEYGUARD_SERVICE);
	        keyguardLock.reenableKeyguard();
	        if (proximityWakeLock != null && proximityWakeLock.isHeld()) {
	        	proximityWakeLock.release();
	        }
	        if (ringtonePlayer != null) {
	        	ringtonePlayer.release();
	        }
	        if (disconnectTone != null) {
	        	disconnectTone.release();
	        }
	        if (audioManager != null) {
	        	// Restores the values captured in onCreate. If onCreate stopped before capturing
	        	// them, the field defaults apply: MODE_NORMAL, speaker off and microphone unmuted.
	        	audioManager.setMode(savedAudioMode);
	        	audioManager.setSpeakerphoneOn(savedSpeakerOn);
	        	audioManager.setMicrophoneMute(savedMicMuted);
	        }
	        super.onDestroy();
    	} catch (Exception e) {
    		Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
    	}
    }

    /**
     * Nothing keeps the cursor after onContactLoaded returns, so there is nothing to drop on
     * reset.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * The callbacks are raw types, so the data has to be cast to Cursor.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onContactLoaded(loader, (Cursor)data);
    }

    /**
     * Static, so it is shared by every CallActivity instance and holds the last CallInfo seen,
     * from either onCreate or handleMessage.
     */
    private static CallInfo currentCallInfo;
    /**
     * Holds handler while this activity is shown, and is null after hangupCall.
     */
    public static Handler uiHandler;
    private final Handler handler = new Handler(this);

    TextView statusView;
    TextView nameView;
    TextView numberView;
    Chronometer durationView;
    ImageView photoView;
    ImageButton hangupButton;
    ImageButton receiveButton;
    ImageButton incomingHangupButton;
    ImageButton speakerButton;
    ImageButton dialpadButton;
    ImageButton micButton;
    ImageButton holdButton;
    ImageButton addContactButton;
    ImageButton deleteButton;

    EditText digitsField;
    LinearLayout dialpadView;
    LinearLayout inCallButtons;
    LinearLayout detailHeader;
    /**
     * Created in startRingtone and released only in onDestroy.
     */
    MediaPlayer ringtonePlayer;
    ToneGenerator disconnectTone;
    AudioManager audioManager;

    DialerDatabaseHelper callLogHelper;
    /**
     * Built in onCreate with number, date and type. onContactLoaded adds name and thumbnail, and
     * saveCallLog adds the duration just before inserting.
     */
    ContentValues callLogValues;

    String remoteNumber;
    String thumbnailUri = null;
    String contactName = null;
    String photoUri = null;

    private SensorManager sensorManager;
    private Sensor proximitySensor;
    
    /**
     * Null when the device has no proximity sensor or the wake-lock constant cannot be read, so
     * every use checks for null.
     */
    PowerManager.WakeLock proximityWakeLock;

    /**
     * Audio state captured in onCreate and put back in onDestroy.
     */
    private int savedAudioMode = AudioManager.MODE_NORMAL;
    private boolean savedSpeakerOn = false;
    private boolean savedMicMuted = false;

    /**
     * These toggle states are reset to false in onCreate and flipped by the toggle methods.
     */
    boolean speakerOn;
    boolean dialpadVisible;
    boolean onHold;
    boolean micMuted;
    boolean isOutgoing = false;
    /**
     * Static and true from the start. updateCallState sets it again when the call disconnects.
     */
    static boolean callEnded = true;

    public SharedPreferences preferences;
    
    /**
     * Key view ids in dialpad order, matched by index with the two string tables that follow.
     */
    private final int[] dialpadKeyIds = {
            R.id.zero,
            R.id.one,
            R.id.two,
            R.id.three,
            R.id.four,
            R.id.five,
            R.id.six,
            R.id.seven,
            R.id.eight,
            R.id.nine,
            R.id.star,
            R.id.pound
        };

    final int[] dialpadNumberStrings = {
            R.string.dialpad_0_number,
            R.string.dialpad_1_number,
            R.string.dialpad_2_number,
            R.string.dialpad_3_number,
            R.string.dialpad_4_number,
            R.string.dialpad_5_number,
            R.string.dialpad_6_number,
            R.string.dialpad_7_number,
            R.string.dialpad_8_number,
            R.string.dialpad_9_number,
            R.string.dialpad_star_number,
            R.string.dialpad_pound_number
        };

    final int[] dialpadLetterStrings = {
            R.string.dialpad_0_letters,
            R.string.dialpad_1_letters,
            R.string.dialpad_2_letters,
            R.string.dialpad_3_letters,
            R.string.dialpad_4_letters,
            R.string.dialpad_5_letters,
            R.string.dialpad_6_letters,
            R.string.dialpad_7_letters,
            R.string.dialpad_8_letters,
            R.string.dialpad_9_letters,
            R.string.dialpad_star_letters,
            R.string.dialpad_pound_letters
        };

    /**
     * The positions matter, because the code reads columns 2, 4 and 5 by index. Before Honeycomb,
     * positions 4 and 5 both hold PHOTO_ID.
     */
    @SuppressLint("InlinedApi")
    private static final String[] phoneLookupColumns = {
                CallLog.Calls._ID,
                PhoneLookup.LOOKUP_KEY,
                PhoneLookup.DISPLAY_NAME,
                PhoneLookup.NUMBER,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                        PhoneLookup.PHOTO_THUMBNAIL_URI : PhoneLookup.PHOTO_ID,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                        PhoneLookup.PHOTO_URI : PhoneLookup.PHOTO_ID
        };
    
    @SuppressLint("InlinedApi")
	private String[] lookupArgs = new String[] {remoteNumber};

	/**
	 * Only messages with what == 2 are handled, and their obj must be a CallInfo. An exception
	 * still counts as handled, so the message is not passed on.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean processed = false;
		try {
	        if (msg.what == 2) {
	        	currentCallInfo = (CallInfo) msg.obj;

	            updateCallState(currentCallInfo);
	            processed = true;
	        }
		} catch (Exception e) {
			Log.e("ng", "TP:: EXCEPTION : "+Log.getStackTraceString(e));
			processed = true;
		}
		
		return processed;
	}
}
