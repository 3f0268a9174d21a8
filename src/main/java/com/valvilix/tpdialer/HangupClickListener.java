/*
 * Forwards each click on the hang-up control to the call screen's hangupCall, passing the clicked
 * view along.
 */
package com.valvilix.tpdialer;

import android.view.View;

class HangupClickListener implements View.OnClickListener {

    final CallActivity callActivity;

    HangupClickListener(CallActivity callingActivity) {
        callActivity = callingActivity;
    }

    @Override
    public void onClick(View view) {
        callActivity.hangupCall(view);
    }
}
