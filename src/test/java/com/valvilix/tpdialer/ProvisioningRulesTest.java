/*
 * Tests two provisioning rules directly, with no servers. One is how pickPort chooses a port from
 * a saved group. The other is how the signalling entries of a provisioning reply decide the server
 * URI that registerAccount sets. Random choices are checked with draws, which collects 30 results
 * into a sorted set of the values that came out.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import com.valvilix.net.ConnectionManager;
import com.valvilix.net.ProvisioningManager;

import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.AccountConfig;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningRulesTest {

    static Set<Object> draws(Supplier<Object> draw) {
        Set<Object> seen = new TreeSet<>();
        for (int i = 0; i < 30; i++)
            seen.add(draw.get());
        return seen;
    }

    @Test
    public void pickPortReadsTheSavedPortGroups() {
        MainActivity activity = new MainActivity();
        // Zero slots are skipped: a group with one nonzero port gives that port, whatever its
        // position.
        assertEquals(5070, activity.pickPort(new int[] {1, 0, 5070}));
        assertEquals(5060, activity.pickPort(new int[] {1, 5060, 0}));
        // A group with no port slots gives -1.
        assertEquals(-1, activity.pickPort(new int[] {1}));
        // With two nonzero ports either may be chosen, whether the first element is 1 or 0.
        assertEquals(Set.of(5060, 5061), draws(() -> activity.pickPort(new int[] {1, 5061, 5060})));
        assertEquals(Set.of(5060, 5080), draws(() -> activity.pickPort(new int[] {0, 5060, 5080})));
    }

    @Test
    public void registrationTakesTheEntryAndPortTheReplyGives() {
        // No MainActivity is started, so the statics registerAccount uses are set by hand.
        MainActivity.sharedHandler = new Handler(Looper.getMainLooper());
        MainActivity.prefs = Harness.prefs();
        MainActivity.accountConfig = new AccountConfig();
        ProvisioningManager session = new ProvisioningManager("127.0.0.1", 15070, () -> { });
        byte[] reply = ("status=OK\nswitch_port=15060\nsignalling=10.0.0.1,1,5061,5060,0,0,0,0,k1,0,1,1,0,0\n"
                + "signalling=10.0.0.2,0,0,0,5080,0,0,0,k2,0,1,1,0,0\n").getBytes();
        session.handleProvisioningResponse(reply, reply.length, true);
        ConnectionManager.session = session;
        // Two entries: applySettings has moved to the second, a list with zero slots.
        assertEquals(Set.of("sip:10.0.0.2:5080"), draws(() -> {
            MainActivity.registerAccount();
            return MainActivity.serverUri;
        }));
        // Another applySettings moves back to the first entry, whose two ports give two possible
        // URIs.
        session.applySettings(session);
        assertEquals(Set.of("sip:10.0.0.1:5060", "sip:10.0.0.1:5061"), draws(() -> {
            MainActivity.registerAccount();
            return MainActivity.serverUri;
        }));
        byte[] hello = "hello=1\n".getBytes();
        session.handleBalanceResponse(hello, hello.length);
        // A hello=1 line in a balance reply sets helloReceived to 1.
        assertEquals(1, ConnectionManager.helloReceived);
    }
}
