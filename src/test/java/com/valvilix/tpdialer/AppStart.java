package com.valvilix.tpdialer;

import android.widget.TextView;

import com.valvilix.stubs.PhoneContacts;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README, kept out of the test run: brings up the stub provisioning
 * server and the SIP peer, installs the stand-in phone contacts, launches MainActivity under
 * Robolectric with the settings given as -Dopcode, -Dusername and -Dpassword, and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void start() throws Exception {
        PrintStream out = System.out;
        // The stack's own log goes to standard output: keep the screen apart from it.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        Harness.settings(System.getProperty("opcode", "1234"), System.getProperty("username", "alice"),
                System.getProperty("password", "secret"));
        PhoneContacts.installFile(PhoneContacts.DEFAULT_DATA);
        MainActivity activity = Harness.startMain();
        try {
            Harness.waitFor(() -> Harness.dialogMessage() != null || "ONLINE".equals(Harness.status())
                    && !balance().isEmpty());
        } catch (AssertionError e) {
            out.println("(still waiting after 20 s)");
        }
        out.println("Title: " + activity.getTitle());
        out.println("Selected tab: " + activity.getSupportActionBar().getSelectedTab().getText());
        out.println("Status: " + Harness.status() + " " + balance());
        out.println("Dialog: " + Harness.dialogMessage());
    }

    static String balance() {
        return Harness.status() == null ? "" : ((TextView) android.support.v4.view.MenuItemCompat
                .getActionView(MainActivity.registerStatusItem).findViewById(R.id.balance)).getText().toString();
    }
}
