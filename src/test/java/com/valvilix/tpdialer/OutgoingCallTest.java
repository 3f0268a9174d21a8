/*
 * Dials from the keypad with a correction and follows the outgoing call from ringing to connected.
 * The dial button starts the call screen, and the test builds it from that intent. It then waits
 * for PROGRESS with a ringback tone played, and then for CONNECTED. Last it checks the duration
 * timer, SettingsTunnel's ringback flag and that MainActivity.callConnecting is cleared.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void keypadCallRingsThenConnectsWithTheTimer() throws Exception {
        // Ringing lasts until the call screen, slow to open first in a new JVM, shows PROGRESS.
        servers.peer.answerDelay = 4000;
        MainActivity main = Harness.online("alice");
        // Delete removes the last digit, so 1, 2, 3 then delete leaves "12" for the dial button.
        for (int id : new int[] {R.id.one, R.id.two, R.id.three, R.id.deleteButton, R.id.dial_button})
            main.findViewById(id).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("12", intent.getStringExtra("number"));
        // Robolectric records the started intent without launching it, so the screen is built
        // here.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        // Robolectric's window manager never tells the window it is shown: the timer would not tick.
        call.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        TextView status = (TextView) call.findViewById(R.id.call_status);
        TextView timer = (TextView) call.findViewById(R.id.call_duration);
        // Both must hold: PROGRESS on screen and at least one tone played.
        Harness.waitFor(() -> "PROGRESS...".equals(status.getText().toString())
                && !ShadowToneGenerator.getPlayedTones().isEmpty());
        // The first tone played is the ringback.
        assertEquals(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, ShadowToneGenerator.getPlayedTones().get(0).type());
        Harness.waitFor(() -> "CONNECTED".equals(status.getText().toString()));
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Once connected, playRBT() reads 0 and callConnecting is false.
        assertEquals(0, SettingsTunnel.playRBT());
        assertFalse(MainActivity.callConnecting);
        // 2.5 s of looper time shows as 00:02: the timer shows whole seconds in mm:ss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("00:02", timer.getText().toString());
    }
}
