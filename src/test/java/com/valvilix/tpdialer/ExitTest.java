/*
 * Checks that exiting the dialer shuts the SIP stack down and saves its config to pjsua2.json, and
 * that the next stack reads that file. The test goes online, uses the back key to exit, cancels
 * once and confirms once, then rewrites the saved SIP port. It then starts a fresh Endpoint and
 * PjsuaManager by hand, as a new process would, and exits from the menu to see the edited port
 * saved again. exitByBack owns the dialog steps and checks that the dialog is gone after each
 * button.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void exitShutsTheStackDownSavingItsConfigForTheNextStart() throws Exception {
        MainActivity main = Harness.online("alice");
        // The negative button cancels the exit, so the activity keeps running.
        exitByBack(main, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        exitByBack(main, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        // ShadowProcess only records the kill, so the JVM and this test go on after the app ends
        // its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(PjsuaManager.endpoint);
        Path saved = main.getFilesDir().toPath().resolve("pjsua2.json");
        JSONObject json = new JSONObject(Files.readString(saved));
        // The saved config names alice's account at the loopback address and port 15060.
        assertTrue(json.toString().contains("sip:alice@127.0.0.1:15060"));

        // A new process makes a new stack, which reads the saved config: here a saved SIP port.
        json.getJSONObject("SipTransport").getJSONObject("TransportConfig").put("port", 15080);
        Files.writeString(saved, json.toString());
        // Both statics are set by hand because the exit above cleared the endpoint; start then
        // reads the config from the files directory.
        PjsuaManager.endpoint = new Endpoint();
        MainActivity.pjsuaManager = new PjsuaManager();
        MainActivity.pjsuaManager.start(main, main.getFilesDir().getAbsolutePath());
        // The menu exit needs no dialog click here: after idling the looper the stack is already
        // gone.
        shadowOf(main).clickMenuItem(R.id.action_exit);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PjsuaManager.endpoint);
        // Reading back 15080 instead of 15060 shows the second stack loaded the edited port and
        // wrote it out again on exit.
        assertEquals(15080, new JSONObject(Files.readString(saved)).getJSONObject("SipTransport")
                .getJSONObject("TransportConfig").getInt("port"));
    }

    private static void exitByBack(MainActivity main, int button) {
        main.onBackPressed();
        assertEquals("Do you want to exit TP Dialer?", Harness.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // dialogMessage returns null for a dismissed dialog, so this proves each button closes the
        // question.
        assertNull(Harness.dialogMessage());
    }
}
