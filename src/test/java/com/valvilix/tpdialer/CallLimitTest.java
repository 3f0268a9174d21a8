/*
 * Dialling 300 as user bob must bring up the call-limit dialog.
 */
package com.valvilix.tpdialer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLimitTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void callRefusedForTheCallLimitShowsTheDialog() throws Exception {
        // Starts the app online as user bob.
        MainActivity main = Harness.online("bob");
        DialerUtils.placeCall("300", main);
        Harness.waitForDialog("Call Limit Exceeded.Please contact service provider to upgrade package.");
    }
}
