/*
 * Drives one answered outgoing call through every in-call button, then has the peer end a second
 * call, and checks both call log rows. The helper call places a number, builds the CallActivity
 * from the intent MainActivity started and waits for CONNECTED. Each effect is checked where it
 * lands. Mute and speaker show in the AudioManager. DTMF digits and hold show at the SIP peer.
 * Balance queries show at the provisioning server, and the calls show in the call_logs table.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import java.time.Duration;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void eachButtonDoesItsOwnJobThenHangUps() throws Exception {
        // With no answer delay the peer picks up at once, so call() reaches CONNECTED quickly.
        servers.peer.answerDelay = 0;
        MainActivity main = Harness.online("alice");
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        CallActivity call = call(main, "200");
        View dialpad = call.findViewById(R.id.dialpad_view);
        call.findViewById(R.id.mic).performClick();
        // The mic button mutes through the system AudioManager, which the test reads back.
        assertTrue(audio.isMicrophoneMute());
        assertFalse(audio.isSpeakerphoneOn());
        call.findViewById(R.id.speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        // The dialpad stays hidden until the DTMF button opens it.
        assertEquals(View.GONE, dialpad.getVisibility());
        call.findViewById(R.id.dtmf_dialpad_button).performClick();
        assertEquals(View.VISIBLE, dialpad.getVisibility());
        dialpad.findViewById(R.id.five).performClick();
        dialpad.findViewById(R.id.pound).performClick();
        assertEquals("5#", ((TextView) dialpad.findViewById(R.id.digits)).getText().toString());
        // Digits reach the peer on another thread; waitFor polls until its DTMF buffer holds both,
        // in order.
        Harness.waitFor(() -> "5#".equals(servers.peer.dtmf.toString()));
        assertFalse(servers.peer.held);
        call.findViewById(R.id.hold).performClick();
        Harness.waitFor(() -> servers.peer.held);
        // Mute was already on from the mic button; holding the call leaves it on.
        assertTrue(audio.isMicrophoneMute());
        call.findViewById(R.id.hold).performClick();
        Harness.waitFor(() -> !servers.peer.held);

        // The stack counts the connect duration in real time. The timer keeps counting while the
        // dialpad is open.
        Thread.sleep(1000);
        // Advances the main looper's clock so the timer callbacks posted to it run; the first call
        // is logged below as 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // The map is kept to compare by identity: a new balance request is a different map object.
        Map<String, String> balanceBeforeHangup = servers.provisioning.lastRequest("balance");
        call.findViewById(R.id.call_hangup).performClick();
        assertTrue(call.isFinishing());
        // The DTMF button still toggles the dialpad, back to GONE, on a screen that is finishing.
        call.findViewById(R.id.dtmf_dialpad_button).performClick();
        assertEquals(View.GONE, dialpad.getVisibility());
        // Waiting for both the new balance query and a cleared activeCall makes sure the first
        // call is fully torn down before the second.
        Harness.waitFor(() -> servers.provisioning.lastRequest("balance") != balanceBeforeHangup && MainActivity.activeCall == null);
        // The call's last state was queued before activeCall was cleared: deliver it before the next screen opens.
        shadowOf(Looper.getMainLooper()).idle();

        CallActivity remote = call(main, "201");
        Thread.sleep(1000);
        Map<String, String> balanceBeforeBye = servers.provisioning.lastRequest("balance");
        // The peer sends BYE, so the remote side ends this call.
        servers.peer.bye();
        TextView status = (TextView) remote.findViewById(R.id.call_status);
        Harness.waitFor(() -> "Call disconnected".equals(status.getText().toString()));
        // The screen shows "Call disconnected" first and finishes only after a delay, which 500 ms
        // of looper time covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(remote.isFinishing());
        Harness.waitFor(() -> servers.provisioning.lastRequest("balance") != balanceBeforeBye);
        // Rows are joined in table order as number, duration and call_type: both outgoing calls
        // are type 0, and the peer-ended one records 00:00.
        assertEquals("200 00:03 0;201 00:00 0", DatabaseUtils.stringForQuery(new DialerDatabaseHelper(main).getReadableDatabase(),
                "SELECT group_concat(number || ' ' || duration || ' ' || call_type, ';') FROM call_logs", null));
    }

    private static CallActivity call(MainActivity main, String number) {
        DialerUtils.placeCall(number, main);
        // placeCall only starts an intent, which Robolectric does not launch, so the test builds
        // the call screen from it.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Robolectric's window manager never tells the window it is shown: the timer would not tick.
        call.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        TextView status = (TextView) call.findViewById(R.id.call_status);
        // Blocks until the stack reports the call connected.
        Harness.waitFor(() -> "CONNECTED".equals(status.getText().toString()));
        return call;
    }
}
