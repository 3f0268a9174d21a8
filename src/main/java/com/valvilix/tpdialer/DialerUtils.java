/*
 * Shared static helpers for the dialer. They format the current time in the layout that the call
 * log parses, place an outgoing SIP call through the pjsua2 account held in MainActivity and open
 * CallActivity for it, and check connectivity and show a dialog whose buttons
 * NetworkDialogListener handles. The call state is kept in static fields: callInProgress here, and
 * activeCall on MainActivity.
 */
package com.valvilix.tpdialer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;

public class DialerUtils {

    /**
     * Set to true only after makeCall succeeds; nothing in this class sets it back to false.
     */
    public static boolean callInProgress = false;

    /**
     * The "yyyy-MM-dd HH:mm:ss" layout is the one that CallLogFragment and LoadCallLogsTask parse
     * back from the date_time column.
     */
    public static String getCurrentDateTime() {
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return s.format(new Date());

    }

    /**
     * Does nothing if settings are blocked or no account exists; no error is reported to the
     * caller in those cases.
     */
    public static void placeCall(String callNum, Context context) {
        Log.d("ng", "Cdfbgdsffffffffffffffffff");
        if (!MainActivity.settingsBlocked) {
            // Targets the configured server, for example number 100 on host h and port 5060 gives
            // "sip:100@h:5060".
            String sipUri = "sip:" + callNum + "@" + MainActivity.serverHost + ":" + MainActivity.serverPort;

            if (MainActivity.account != null) {
                SipCall call = new SipCall(MainActivity.account, -1);
                CallOpParam param = new CallOpParam();
                CallSetting setting = param.getOpt();
                // Requests an audio-only call: one audio stream and no video.
                setting.setAudioCount(1);
                setting.setVideoCount(0);

                try {
                    call.makeCall(sipUri, param);
                    callInProgress = true;
                } catch (Exception e) {
                    // On failure, the call object is deleted, and neither activeCall nor the call
                    // screen is set up.
                    call.delete();
                    return;
                }

                // Stored before the call screen starts, so the call screen can read it from
                // MainActivity.
                MainActivity.activeCall = call;

                Intent i = new Intent(context, CallActivity.class);
                i.putExtra("number", callNum);
                context.startActivity(i);
            }
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void showNetworkWarning(Context context) {
        // The dialog appears only when offline; otherwise the method returns silently.
        if (!isNetworkAvailable(context)) {
            NetworkDialogListener dialogListener = new NetworkDialogListener(context);
            new AlertDialog.Builder(context)
                    .setMessage("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.")
                    .setPositiveButton("Settings", dialogListener)
                    .setNeutralButton("Work Offline", dialogListener)
                    .setTitle(context.getResources().getString(R.string.app_name))
                    .setIcon(R.drawable.ic_launcher)
                    .show();
        }
    }


}
