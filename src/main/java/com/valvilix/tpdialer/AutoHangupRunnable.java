package com.valvilix.tpdialer;

/**
 * A runnable that hangs up the current call when run.
 */
class AutoHangupRunnable implements Runnable {

    final CallActivity callActivity;

    AutoHangupRunnable(CallActivity callingActivity) {
        callActivity = callingActivity;
    }

    @Override
    public void run() {
        // Passes hangupButton as the view, as a button click would. It must be set before this
        // runs.
        callActivity.hangupCall(callActivity.hangupButton);
    }
}
