/*
 * Starts the dialer with appfile.txt listing only a peer that never answers. It checks that the
 * splash view shows first and then goes away with no dialog left open.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {

    @Test
    public void showsTheMainViewWhenNobodyAnswers() throws Exception {
        // Connections wait in the backlog and are never answered.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
            MainActivity activity = controller.get();
            Harness.settings("1234", "alice", "secret");
            // Storing version 2, the value start-up writes in UpgradeTest, keeps start-up from
            // clearing appfile.txt as it does for version 1.
            Harness.prefs().edit().putInt(activity.versionCodeKey, 2).commit();
            String peer = "127.0.0.1:" + silent.getLocalPort();
            // The same unanswering peer is listed twice, separated by ';'.
            Files.writeString(new File(activity.getFilesDir(), "appfile.txt").toPath(), peer + ";" + peer);
            controller.setup();
            View splash = activity.findViewById(R.id.splash_view);
            assertEquals(View.VISIBLE, splash.getVisibility());
            // The splash must go from visible to GONE even though no peer answers, and no error
            // dialog may remain.
            Harness.waitFor(() -> splash.getVisibility() == View.GONE);
            assertNull(Harness.dialogMessage());
        }
    }
}
