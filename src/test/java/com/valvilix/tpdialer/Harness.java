package com.valvilix.tpdialer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.view.View;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import com.valvilix.stubs.ProvisioningServer;
import com.valvilix.stubs.SipPeer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests share: prefs, starting the app, and waiting for what the worker threads post.
 */
final class Harness {

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Settings as a user leaves them: opcode, username, password. */
    static void settings(String opcode, String username, String password) {
        prefs().edit().putString("pref_key_opcode", opcode).putString("pref_key_username", username)
                .putString("pref_key_password", password).commit();
    }

    /** The stub provisioning server and SIP peer, up for one test. */
    static final class Servers extends ExternalResource {
        ProvisioningServer provisioning;
        SipPeer peer;

        @Override
        protected void before() throws Throwable {
            provisioning = new ProvisioningServer();
            peer = new SipPeer();
            provisioning.start();
            peer.start();
        }

        @Override
        protected void after() {
            try {
                provisioning.stop();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            peer.stop();
        }
    }

    /** Starts the dialer as this user of the stub operator and waits until it is registered. */
    static MainActivity online(String username) {
        settings("1234", username, "secret");
        MainActivity activity = startMain();
        waitFor(() -> "ONLINE".equals(status()));
        return activity;
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs the main looper until the condition holds, for about 20 s (counted in sleeps: the clock
     * of this package is Robolectric's).
     */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (i > 1000)
                fail("condition not reached");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    static void waitForDialog(String message) {
        waitFor(() -> message.equals(dialogMessage()));
    }

    static String status() {
        if (MainActivity.registerStatusItem == null || !MainActivity.registerStatusItem.isVisible())
            return null;
        View view = MenuItemCompat.getActionView(MainActivity.registerStatusItem);
        return ((TextView) view.findViewById(R.id.online_status)).getText().toString();
    }
}
