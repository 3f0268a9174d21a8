/*
 * Forwards each click on the speaker control to the call screen's toggleSpeaker; the clicked view
 * is not passed on.
 */
package com.valvilix.tpdialer;

import android.view.View;

class SpeakerToggleListener implements View.OnClickListener {

    final CallActivity callActivity;

    SpeakerToggleListener(CallActivity callingActivity) {
        callActivity = callingActivity;
    }

    @Override
    public void onClick(View view) {
        callActivity.toggleSpeaker();
    }
}
