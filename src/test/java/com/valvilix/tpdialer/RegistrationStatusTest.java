/*
 * Starts with empty credentials and checks that settings open. It then feeds registration outcomes
 * straight into MainActivity.onRegistrationState and reads back the status shown. outcome passes a
 * status code, a reason and an expiry, idles the looper and returns Harness.status().
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valvilix.net.ConnectionManager;
import com.valvilix.stubs.ProvisioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationStatusTest {

    @Test
    public void withoutCredentialsSettingsOpenAndTheStatusFollowsEachOutcome() throws Exception {
        ProvisioningServer provisioning = new ProvisioningServer();
        provisioning.start();
        try {
            Harness.settings("1234", "", "");
            MainActivity main = Harness.startMain();
            Harness.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
            assertEquals(SettingsActivity.class.getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());

            // With no username, even 200 shows Registering.. and sets registrationStatus to
            // "Empty".
            assertEquals("Registering..", outcome(main, 200, 300));
            assertEquals("Empty", MainActivity.registrationStatus);
            MainActivity.username = "alice";
            // With a username, 200 and expiry 300 give ONLINE and leave settings unblocked.
            assertEquals("ONLINE", outcome(main, 200, 300));
            assertFalse(MainActivity.settingsBlocked);
            // Expiry 0 with 200 shows Registering.. and blocks settings.
            assertEquals("Registering..", outcome(main, 200, 0));
            assertTrue(MainActivity.settingsBlocked);
            ConnectionManager.balanceNotified = true;
            // 503 after a balance notification shows Initializing..
            assertEquals("Initializing..", outcome(main, 503, 300));
        } finally {
            provisioning.stop();
        }
    }

    private static String outcome(MainActivity main, int code, int expires) {
        // The same reason text is passed for every code; only the code and expiry change between
        // cases.
        main.onRegistrationState(pjsip_status_code.swigToEnum(code), "Service Unavailable", expires);
        shadowOf(Looper.getMainLooper()).idle();
        return Harness.status();
    }
}
