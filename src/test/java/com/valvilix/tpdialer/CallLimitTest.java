package com.valvilix.tpdialer;

import com.valvilix.stubs.ProvisioningServer;
import com.valvilix.stubs.SipPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLimitTest {

    @Test
    public void callRefusedForTheCallLimitShowsTheDialog() throws Exception {
        ProvisioningServer provisioning = new ProvisioningServer();
        SipPeer peer = new SipPeer();
        provisioning.start();
        peer.start();
        try {
            Harness.settings("1234", "bob", "secret");
            MainActivity main = Harness.startMain();
            Harness.waitFor(() -> "ONLINE".equals(Harness.status()));
            DialerUtils.placeCall("300", main);
            Harness.waitForDialog("Call Limit Exceeded.Please contact service provider to upgrade package.");
        } finally {
            provisioning.stop();
            peer.stop();
        }
    }
}
