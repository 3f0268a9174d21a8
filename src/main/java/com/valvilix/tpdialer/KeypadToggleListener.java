/*
 * Forwards each click on the keypad control to the call screen's toggleDialpad; the clicked view
 * is not passed on.
 */
package com.valvilix.tpdialer;

import android.view.View;

class KeypadToggleListener implements View.OnClickListener {

    final CallActivity callActivity;

    KeypadToggleListener(CallActivity callingActivity) {
        callActivity = callingActivity;
    }

    @Override
    public void onClick(View view) {
        callActivity.toggleDialpad();
    }
}
