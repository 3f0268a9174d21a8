package com.valvilix.tpdialer;

import android.support.v4.view.MenuItemCompat;
import android.widget.TextView;

import com.valvilix.net.DevicePacketBuilder;
import com.valvilix.stubs.ProvisioningServer;
import com.valvilix.stubs.SipPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    @Test
    public void showsTheBalanceAfterRegistration() throws Exception {
        ProvisioningServer provisioning = new ProvisioningServer();
        SipPeer peer = new SipPeer();
        provisioning.start();
        peer.start();
        try {
            Harness.settings("1234", "alice", "secret");
            Harness.startMain();
            Harness.waitFor(() -> "ONLINE".equals(Harness.status()) && "$12.50".equals(((TextView) MenuItemCompat
                    .getActionView(MainActivity.registerStatusItem).findViewById(R.id.balance)).getText().toString()));
            // A user with no balance, of an operator the server does not know.
            Harness.settings("9999", "bob", "secret");
            new DevicePacketBuilder().sendPacket();
            Harness.waitForDialog("Balance cannot be found ");
        } finally {
            provisioning.stop();
            peer.stop();
        }
    }
}
