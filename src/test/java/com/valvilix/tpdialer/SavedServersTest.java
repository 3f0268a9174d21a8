package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;

import com.valvilix.net.ProvisioningManager;
import com.valvilix.stubs.ProvisioningServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SavedServersTest {
    ProvisioningServer provisioning;

    /** Starts the dialer with these saved lists; the "saved" flag of the request that was answered. */
    String walk(String hosts, String ports, String protocols, String modes) {
        MainActivity.bssIndex = 0;
        ProvisioningManager.provisioningDecoded = false;
        Harness.prefs().edit().putString(MainActivity.interProtoPrefKey, hosts).putString(MainActivity.portStorePrefKey, ports)
                .putString(MainActivity.protoStorePrefKey, protocols).putString(MainActivity.appProtoPrefKey, modes).commit();
        Harness.startMain();
        Harness.waitFor(() -> ProvisioningManager.provisioningDecoded);
        return provisioning.lastRequest("provision").get("saved");
    }

    @Test
    public void walksTheSavedServersThenTheProvisioningPeers() throws Exception {
        provisioning = new ProvisioningServer();
        provisioning.start();
        try {
            Harness.settings("1234", "alice", "secret");
            Harness.prefs().edit().putInt(new MainActivity().versionCodeKey, 2).putInt(MainActivity.sigAttemptPrefKey, 1).commit();
            // TCP refused, a port group too short, then UDP answers.
            assertEquals("1", walk("127.0.0.1;127.0.0.1;127.0.0.1", "0:15070;1;0:17600", "1;1;2", "0;0;0"));
            // UDP unanswered, then SSL answers.
            assertEquals("1", walk("127.0.0.1;localhost", "0:15070;0:17601", "2;1", "0;1"));
            // SSL refused, then the provisioning peers, whose answer is stored.
            assertEquals("0", walk("localhost", "0:15070", "1", "1"));
            assertEquals("127.0.0.1;127.0.0.1;127.0.0.1", Harness.prefs().getString(MainActivity.interProtoPrefKey, null));
            // A host whose attempts all failed is tried again by the next entry: over TCP after empty
            // replies (the request is read, then the connection closed), over UDP after no reply.
            try (ServerSocket closing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
                new Thread(() -> {
                    try {
                        while (true)
                            try (Socket s = closing.accept()) {
                                DataInputStream in = new DataInputStream(s.getInputStream());
                                in.readFully(new byte[in.readUnsignedShort()]);
                            }
                    } catch (IOException closed) {
                    }
                }).start();
                assertEquals("1", walk("127.0.0.1;127.0.0.1", "0:" + closing.getLocalPort() + ";0:17600", "1;1", "0;0"));
            }
            assertEquals("1", walk("127.0.0.1;127.0.0.1", "0:15070;0:17600", "2;2", "0;0"));
        } finally {
            provisioning.stop();
        }
    }
}
