/*
 * Handles the accept button on an incoming call. It first marks the call's log values as incoming,
 * then asks the call screen to answer.
 */
package com.valvilix.tpdialer;

import android.provider.CallLog;
import android.view.View;

class AcceptCallClickListener implements View.OnClickListener {

    final CallActivity callActivity;

    AcceptCallClickListener(CallActivity callingActivity) {
        callActivity = callingActivity;
    }

    @Override
    public void onClick(View view) {
        // This runs before acceptCall, so the incoming type is already set in callLogValues when
        // the call is answered.
        callActivity.callLogValues.put("call_type", CallLog.Calls.INCOMING_TYPE);
        callActivity.acceptCall(view);
    }
}
