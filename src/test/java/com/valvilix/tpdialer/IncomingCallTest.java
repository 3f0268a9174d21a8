/*
 * Plays three calls from the SIP peer into a registered dialer: one answered, one refused because
 * a call is up, and one declined while ringing. It then checks the call log rows. The helper ring
 * has the peer call alice, waits for MainActivity to start the call screen and builds it by hand.
 * rows reads number, call_type and contact name, joined in table order. The peer's calleeStatus
 * records each SIP answer: 200, 486, then 603.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.view.View;
import android.widget.TextView;

import com.valvilix.stubs.PhoneContacts;
import com.valvilix.stubs.SipPeer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void acceptRefuseWhileBusyAndDecline() throws Exception {
        // Only 102 gets a contact, so its log row carries the name Carol and the other numbers
        // show '-'.
        PhoneContacts.install("Carol", "102");
        // The call log exists already, as after earlier calls.
        assertNull(rows());
        // The provider lets ShadowMediaPlayer accept any ringtone source, so ringtonePlayer can
        // report that it is playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MainActivity main = Harness.online("alice");
        CallActivity call = ring(main, servers.peer, "101");
        View incoming = call.findViewById(R.id.call_incoming_layout);
        assertEquals(View.VISIBLE, incoming.getVisibility());
        assertTrue(call.ringtonePlayer.isPlaying());
        call.findViewById(R.id.call_incoming_receive).performClick();
        TextView status = (TextView) call.findViewById(R.id.call_status);
        // Both sides must agree: the peer got 200 OK and the screen shows CONNECTED.
        Harness.waitFor(() -> servers.peer.calleeStatus == 200 && "CONNECTED".equals(status.getText().toString()));
        assertEquals(View.GONE, incoming.getVisibility());
        assertFalse(call.ringtonePlayer.isPlaying());

        assertTrue(servers.peer.call("102", "alice"));
        // 486 is SIP Busy Here: the second call is refused while the first is up, yet it is logged
        // at once, with its contact name.
        Harness.waitFor(() -> servers.peer.calleeStatus == 486 && "102 2 Carol".equals(rows()));
        // The refused call opens no second call screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        call.findViewById(R.id.call_hangup).performClick();
        // The next ring starts only after the answered call is fully cleared.
        Harness.waitFor(() -> MainActivity.activeCall == null);

        ring(main, servers.peer, "103").findViewById(R.id.call_incoming_hangup).performClick();
        // 603 is SIP Decline, sent by the hangup button of the ringing screen.
        Harness.waitFor(() -> servers.peer.calleeStatus == 603);
        // Rows follow insertion order: the refused 102 comes first because the answered 101 is
        // logged only when it ends; types are 1 answered, 2 refused, 3 declined.
        assertEquals("102 2 Carol;101 1 -;103 3 -", rows());
    }

    private static CallActivity ring(MainActivity main, SipPeer peer, String from) {
        assertTrue(peer.call(from, "alice"));
        // peek leaves the intent in place for getNextStartedActivity below.
        Harness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Incoming call..", ((TextView) call.findViewById(R.id.call_status)).getText().toString());
        assertEquals(from, ((TextView) call.findViewById(R.id.call_name)).getText().toString());
        return call;
    }

    private static String rows() {
        // ifnull prints '-' for rows without a name; on an empty table group_concat gives NULL, so
        // rows() returns null.
        return DatabaseUtils.stringForQuery(new DialerDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(),
                "SELECT group_concat(number || ' ' || call_type || ' ' || ifnull(name, '-'), ';') FROM call_logs", null);
    }
}
