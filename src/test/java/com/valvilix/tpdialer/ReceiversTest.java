/*
 * Tests the app's broadcast receivers: boot completion, and calls placed through the platform
 * dialer. The helper call sends an ordered NEW_OUTGOING_CALL broadcast carrying the number as
 * result data. A final receiver copies whatever result data is left after the app's receiver, and
 * call returns any activity the app started. answer builds NativeDialerDialog from such an intent,
 * clicks a button and returns what the dialog starts. The last step opens MainActivity from the
 * accepted intent and checks that the number lands in the digits field.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valvilix.stubs.ProvisioningServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reset to "unset" before each broadcast; null afterwards means the app's receiver cleared the
     * result data, cancelling the native call.
     */
    String result;

    @Test
    public void bootStartsTheAppOnlyWithAutostart() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the autostart preference the boot broadcast starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        Harness.prefs().edit().putBoolean("pref_key_autostart", true).commit();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nativeDialerAsksThenDialsHereOrNatively() throws Exception {
        // With the native dialer preference off, the number passes through unchanged and nothing
        // starts.
        assertNull(call("5551234"));
        assertEquals("5551234", result);
        Harness.prefs().edit().putBoolean("pref_key_native_dialer", true).commit();
        // With it on, the receiver clears the call and opens the question; yes leads to
        // MainActivity.
        Intent yes = answer(call("5551234"), AlertDialog.BUTTON_POSITIVE);
        assertNull(result);
        assertEquals(MainActivity.class.getName(), yes.getComponent().getClassName());

        // No hands the call back to the platform as ACTION_CALL on a tel: URI.
        Intent no = answer(call("5559876"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Intent.ACTION_CALL, no.getAction());
        assertEquals("tel:5559876", no.getDataString());
        // The number just sent back natively passes untouched with no dialog, while a different
        // one, 5550000, is held again.
        assertNull(call("5559876"));
        assertEquals("5559876", result);
        call("5550000");
        assertNull(result);

        ProvisioningServer server = new ProvisioningServer();
        server.start();
        try {
            Harness.settings("1234", "alice", "secret");
            // Built from the yes intent so its number reaches MainActivity.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, yes).setup().get();
            // The pager shows once provisioning against the server has finished.
            Harness.waitFor(() -> main.findViewById(R.id.pager).isShown());
            assertEquals("5551234", ((TextView) main.findViewById(R.id.digits)).getText().toString());
        } finally {
            server.stop();
        }
    }

    Intent call(String number) {
        result = "unset";
        // Arguments after the intent: no permission, the final receiver, no scheduler, then
        // RESULT_OK with the number as initial result data.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the app started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    Intent answer(Intent ask, int button) {
        NativeDialerDialog dialog = Robolectric.buildActivity(NativeDialerDialog.class, ask).setup().get();
        assertEquals("Do you want to make this call using TP Dialer", Harness.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(dialog).getNextStartedActivity();
    }
}
