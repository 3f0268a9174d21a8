/*
 * Covers the settings screen. The first test goes online and checks the summaries and the RTP
 * item. It refuses a blank username on Back, applies a wrong password and the loudness settings
 * once Settings is destroyed, and exits on an opcode change. The second test calls
 * validateCredentials directly and checks the caller ID fallback and loudness levels. open reaches
 * Settings through the main menu, as a user would.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void settingsShowRefuseApplyAndExitOnOpcodeChange() throws Exception {
        Harness.prefs().edit().putInt("pref_key_mic_level", 6).putBoolean("pref_key_debug", true).commit();
        MainActivity main = Harness.online("alice");

        ActivityController<SettingsActivity> controller = open(main);
        SettingsActivity settings = controller.get();
        assertEquals("alice", settings.findPreference("pref_key_username").getSummary());
        assertEquals("******", settings.findPreference("pref_key_password").getSummary());
        assertEquals("6", settings.findPreference("pref_key_mic_level").getSummary());
        ListView items = settings.getListView();
        // The last list item must open the RTP settings screen.
        items.performItemClick(null, items.getCount() - 1, 0);
        assertEquals(RTPSettingsActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        EditTextPreference username = (EditTextPreference) settings.findPreference("pref_key_username");
        // A single space counts as an empty username: Back shows the toast and leaves Settings
        // open.
        username.setText(" ");
        settings.onBackPressed();
        assertEquals("Username can't be empty", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        username.setText("alice");
        ((EditTextPreference) settings.findPreference("pref_key_password")).setText("wrong");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // The tunnel values and the failed login are checked only after the controller has
        // destroyed Settings.
        controller.pause().stop().destroy();
        // Mic level 6, stored before start-up, must appear as 1.2 in the first slot, with 1.0 in
        // the second; jitterAnalysis must be 1 with debug on.
        assertArrayEquals(new double[] {1.2, 1.0}, SettingsTunnel.loudness, 1e-9);
        assertEquals(1, SettingsTunnel.jitterAnalysis);
        Harness.waitForDialog("Invalid Username/Password");
        assertEquals("INVALID LOGIN", Harness.status());

        settings = open(main).get();
        ((EditTextPreference) settings.findPreference("pref_key_opcode")).setText("5000");
        // No Back press is needed here: setting the opcode alone brings up the exit dialog.
        Harness.waitForDialog("Opcode has changed. Please click YES to exit the app ");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.waitFor(main::isFinishing);
        // Pressing YES finishes MainActivity and kills the process; Robolectric records the kill
        // instead of exiting.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void credentialChecksCallerIdAndLoudnessLevels() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Each case is username, password and expected toast. Case 2 has a spaced username and an
        // empty password and expects the username message, so username checks run first. Case 3
        // shows that " " counts as empty.
        String[][] cases = {{"", "x y", "Username can't be empty"}, {"a b", "", "Space not allowed in Username"},
                {" al ", " ", "Password can't be empty"}, {"al", "p w", "Space not allowed in Password"}};
        for (String[] c : cases) {
            Harness.prefs().edit().putString("pref_key_username", c[0]).putString("pref_key_password", c[1]).commit();
            assertFalse(settings.validateCredentials());
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        Harness.prefs().edit().putString("pref_key_username", " al ").putString("pref_key_password", " pw ").commit();
        // Spaces at the ends are not counted as spaces inside the value, so " al " and " pw "
        // pass.
        assertTrue(settings.validateCredentials());
        Harness.prefs().edit().putString("pref_key_callerid", "Boss").commit();
        // Committing the preference alone updates SettingsTunnel.callerId, with no call into the
        // activity.
        assertEquals("Boss", SettingsTunnel.callerId);
        Harness.prefs().edit().putString("pref_key_callerid", "").commit();
        // An empty caller ID falls back to the stored username exactly as stored, surrounding
        // spaces included.
        assertEquals(" al ", SettingsTunnel.callerId);
        Harness.prefs().edit().putInt("a", 0).commit();
        // A stored level of 0 gives 0.6, and a key that was never stored gives 1.0.
        assertEquals(0.6, SettingsActivity.getLoudnessLevel(settings, "a"), 1e-9);
        assertEquals(1.0, SettingsActivity.getLoudnessLevel(settings, "none"), 1e-9);
    }

    ActivityController<SettingsActivity> open(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The activity is built from the very intent that MainActivity started.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }
}
