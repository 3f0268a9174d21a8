/*
 * Handles declining an incoming call. The call's log values are marked as missed, then the call
 * screen hangs up through the same hangupCall path the hang-up button uses.
 */
package com.valvilix.tpdialer;

import android.provider.CallLog;
import android.view.View;

class DeclineCallClickListener implements View.OnClickListener {

    final CallActivity callActivity;

    DeclineCallClickListener(CallActivity callingActivity) {
        callActivity = callingActivity;
    }

    @Override
    public void onClick(View view) {
        callActivity.callLogValues.put("call_type", CallLog.Calls.MISSED_TYPE);
        callActivity.hangupCall(view);
    }
}
