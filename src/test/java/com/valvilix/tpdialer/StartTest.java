/*
 * Brings the dialer online as alice and checks what start-up left behind: the keypad tab and
 * title, the fields of the provisioning request, the stored lists, and the peer file.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.os.Build;
import android.support.v7.app.ActionBar;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void startsProvisionsAndShowsTheKeypad() throws Exception {
        MainActivity activity = Harness.online("alice");
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("KEYPAD", bar.getSelectedTab().getText().toString());
        assertEquals("ExampleVoice", activity.getTitle().toString());
        Map<String, String> sent = servers.provisioning.lastRequest("provision");
        // The provision request must carry 1234, alice, 2.0, saved 0 and the device's Android
        // release, joined here by spaces.
        assertEquals("1234 alice 2.0 0 " + Build.VERSION.RELEASE, sent.get("opcode") + " " + sent.get("username")
                + " " + sent.get("version") + " " + sent.get("saved") + " " + sent.get("os"));
        SharedPreferences p = Harness.prefs();
        // Each stored list holds three ';'-separated entries; the trailing 2 is the int under
        // sigAttemptPrefKey.
        assertEquals("127.0.0.1;127.0.0.1;127.0.0.1 0:17600;0:17601;0:17600 2;1;1 0;1;0 2",
                p.getString(MainActivity.interProtoPrefKey, null) + " " + p.getString(MainActivity.portStorePrefKey, null)
                + " " + p.getString(MainActivity.protoStorePrefKey, null) + " " + p.getString(MainActivity.appProtoPrefKey, null)
                + " " + p.getInt(MainActivity.sigAttemptPrefKey, 0));
        assertEquals("127.0.0.1:17600", Files.readString(new File(activity.getFilesDir(), "appfile.txt").toPath()));
    }
}
