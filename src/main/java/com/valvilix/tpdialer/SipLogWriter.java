/*
 * Receives every pjsua2 log line, prints it to standard output, and reacts to three substrings. A
 * call-limit marker posts message 17 to the main handler, a missed-call marker logs the tunnel's
 * current user name as a missed call, and an audio-channel update clears
 * MainActivity.callConnecting unless provisioning config has arrived. Exceptions are logged here
 * rather than passed back to the native caller.
 */
package com.valvilix.tpdialer;

import android.os.Message;
import android.util.Log;

import com.valvilix.net.ProvisioningManager;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.SettingsTunnel;

//every log message of PJSIP comes through this class
class SipLogWriter extends LogWriter {

    @Override
    public void write(LogEntry entry) {

        try {
            System.out.println(entry.getMsg());

            if (entry.getMsg().contains("STATUS_CALL_LIMIT_REACHED")) {

                // callEnded works as a one-shot guard. It is reset before posting, so further
                // limit lines post nothing until something sets it again.
                if (CallActivity.callEnded) {

                    CallActivity.callEnded = false;

                    Message.obtain(MainActivity.sharedHandler, 17).sendToTarget();
                }
            }

            if (entry.getMsg().contains("Adding Missed Call Number")) {

                Log.d("ng", "Call is busy ");

                // The number logged as missed is the tunnel's current user name, not a value taken
                // from the log text.
                String number = SettingsTunnel.getUserName();

                Log.d("ng", "Call is busyyyyyyyyy " + number);

                CallActivity.logMissedCall(number);
            }
            //An audio channel update ends the connecting state, which stops the ringback tone
            if (entry.getMsg().contains("Audio channel update")) {

                // While ProvisioningManager.configReceived is true, callConnecting is left
                // unchanged.
                if (!ProvisioningManager.configReceived)
                MainActivity.callConnecting = false;

            }
        } catch (Exception ex) {

            Log.e("ng", "exception in Log" + Log.getStackTraceString(ex));
        }

    }
}
