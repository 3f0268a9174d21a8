/*
 * Plays a ringback pattern on the music stream while MainActivity.callConnecting stays true. It
 * stops as soon as the native tunnel's playRBT returns anything other than 1.
 */
package com.valvilix.tpdialer;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.Log;

import org.pjsip.pjsua2.SettingsTunnel;

class RingbackTonePlayer implements Runnable {

    ToneGenerator toneGenerator;

    public RingbackTonePlayer() {
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
    }

    @Override
    public void run() {
        try {
            while (MainActivity.callConnecting) {

                int playRBT = SettingsTunnel.playRBT();
                Log.d("ng","Value is "+playRBT);
                if(playRBT==1) {
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                    // One cycle lasts 2 s: a 500 ms tone, a 500 ms wait, then a second 500 ms tone
                    // that plays during the first part of a 1500 ms wait.
                    Thread.sleep(500);
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, 500);
                    Thread.sleep(1500);
                }
                else {
                    return;
                }

            }
        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }
}
