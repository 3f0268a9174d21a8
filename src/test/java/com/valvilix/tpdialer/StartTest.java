package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.ActionBar;

import com.valvilix.stubs.ProvisioningServer;
import com.valvilix.stubs.SipPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsProvisionsAndShowsTheKeypad() throws Exception {
        ProvisioningServer provisioning = new ProvisioningServer();
        SipPeer peer = new SipPeer();
        provisioning.start();
        peer.start();
        try {
            Harness.settings("1234", "alice", "secret");
            MainActivity activity = Harness.startMain();
            Harness.waitFor(() -> "ONLINE".equals(Harness.status()));
            ActionBar bar = activity.getSupportActionBar();
            assertEquals(3, bar.getTabCount());
            assertEquals("KEYPAD", bar.getSelectedTab().getText().toString());
            assertEquals("ExampleVoice", activity.getTitle().toString());
        } finally {
            provisioning.stop();
            peer.stop();
        }
    }
}
