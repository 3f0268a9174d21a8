/*
 * Starts the dialer with no active network and checks the offline dialog, whose positive button
 * opens the wireless settings. Registration then finishes anyway. With a Wi-Fi address set on
 * WifiManager, it sends connectivity broadcasts and checks when SettingsTunnel.mediaIp takes that
 * address. The peer must then receive the address in a call's SDP. The helper wifi builds a Wi-Fi
 * NetworkInfo, sends the broadcast and idles the looper so the receiver runs.
 */
package com.valvilix.tpdialer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import java.net.InetAddress;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @Rule
    public final Harness.Servers servers = new Harness.Servers();

    @Test
    public void offlineWarningThenAReconnectHandsTheNewAddressToTheTunnel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network is what makes the start show the offline dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Harness.settings("1234", "alice", "secret");
        MainActivity main = Harness.startMain();
        assertEquals("You need a network connection to use this application. Please turn on mobile network or Wi-Fi in Settings.",
                Harness.dialogMessage());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is only checked for its label, never clicked.
        assertEquals("Work Offline", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button sends the user to the system's wireless settings.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        // The missing network does not stop registration: the status still reaches ONLINE.
        Harness.waitFor(() -> "ONLINE".equals(Harness.status()));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.3"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        wifi(main, true);
        // The first connected broadcast leaves mediaIp on loopback; the Wi-Fi address is taken
        // only after a disconnect and reconnect.
        assertEquals("127.0.0.1", SettingsTunnel.mediaIp);
        wifi(main, false);
        wifi(main, true);
        assertEquals("10.1.2.3", SettingsTunnel.mediaIp);
        DialerUtils.placeCall("400", main);
        // The peer records the address from the call's SDP, so this shows the new address reached
        // the media setup.
        Harness.waitFor(() -> "10.1.2.3".equals(servers.peer.sdpAddress));
    }

    private static void wifi(MainActivity main, boolean connected) {
        // Arguments after the state: type Wi-Fi, subtype 0, available, and connected as the flag
        // says.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
        // The platform names the type; Robolectric's NetworkInfo leaves the name out.
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        // The broadcast is queued on the main looper; idling delivers it to the app's receiver.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
