package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void timeoutMovesToTheNextEntryThenWrongLoginsAreRefused() throws Exception {
        Harness.settings("5000", "alice", "secret");
        MainActivity main = Harness.startMain();
        Harness.waitFor(() -> "ONLINE".equals(Harness.status()));
        SharedPreferences prefs = Harness.prefs();
        assertEquals(1, SettingsTunnel.tunnelRestarts);
        assertEquals("127.0.0.1", prefs.getString("nameKey", null));
        assertEquals(15060, prefs.getInt("bs_sig_port_start", 0));

        // An unknown user, then a known user with a wrong password, must each be refused in the
        // same way.
        login("nobody", "secret");
        login("alice", "wrong");
        // With the login refused, pressing 1 and then dial must start no activity and leave no
        // active call.
        for (int id : new int[] {R.id.one, R.id.dial_button})
            main.findViewById(id).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(MainActivity.activeCall);
    }

    /** Closes Settings after changing the credentials: the account registers again and is refused. */
    private static void login(String username, String password) {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // commit writes synchronously, so the new credentials are in place before Settings is torn
        // down on the next line.
        Harness.prefs().edit().putString("pref_key_username", username).putString("pref_key_password", password).commit();
        settings.pause().stop().destroy();
        Harness.waitForDialog("Invalid Username/Password");
        assertEquals("INVALID LOGIN", Harness.status());
        // Dismissing the dialog with its neutral button keeps it from hiding the next login's
        // dialog or the dial check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    }
}
