/*
 * Builds two newline-separated "key=value" requests: the provisioning request, from the settings
 * plus the device fields read in the constructor, and the balance request, which goes to the peer
 * of the current session. The shared header comes from request(). sendPacket needs
 * ConnectionManager.session to be set and does nothing while it is null.
 */
package com.valvilix.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valvilix.tpdialer.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Builds the provisioning request from the settings and the device data, and sends the balance
 * request to the peer of the current session.
 */
public class DevicePacketBuilder {
    /**
     * Stays null when the telephony call throws. buildPacket then sends an empty value.
     */
    public String imei;
    public StringBuffer osVersion = new StringBuffer();
    public String networkType;

    public DevicePacketBuilder() {
    }

    public DevicePacketBuilder(Context context) {
        try {
            // The lookup sits in the try because getDeviceId can throw when the app lacks the
            // phone permission. The exception is only logged.
            imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            Log.d("ng", "IMEI not allowed: " + e.getMessage());
        }
        osVersion.append(Build.VERSION.RELEASE);
        // getActiveNetworkInfo returns null with no active network, so networkType stays null and
        // goes out empty.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network != null)
            networkType = network.getTypeName();
    }

    /**
     * Header shared by both requests. For example, with opcode 1234, username alice and type
     * "balance" it yields "type=balance\nopcode=1234\nusername=alice\n". A missing setting gives
     * an empty value.
     */
    StringBuilder request(String type) {
        return new StringBuilder("type=").append(type)
                .append("\nopcode=").append(MainActivity.prefs.getString("pref_key_opcode", ""))
                .append("\nusername=").append(MainActivity.prefs.getString("pref_key_username", "")).append('\n');
    }

    /**
     * Null device fields are written as "". saved becomes 1 or 0. Any exception is logged and null
     * is returned, so callers must check for null.
     */
    public byte[] buildPacket(boolean saved, String version) {
        try {
            return request("provision").append("imei=").append(Objects.toString(imei, ""))
                    .append("\nos=").append(osVersion).append("\nnetwork=").append(Objects.toString(networkType, ""))
                    .append("\nversion=").append(version).append("\nsaved=").append(saved ? 1 : 0).append('\n')
                    .toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e("ng", "Packet build exception:" + Log.getStackTraceString(e));
            return null;
        }
    }

    /** The balance request, as a oneShot task to the session's peer over the protocol that reached it. */
    public void sendPacket() {
        // Nothing is sent before a provisioning reply has set the session.
        ProvisioningManager s = ConnectionManager.session;
        if (s == null)
            return;
        byte[] payload = request("balance").toString().getBytes(StandardCharsets.UTF_8);
        // Picks the task class that reached the peer, with oneShot true. Any via other than UDP or
        // TLS falls back to plain TCP.
        new Thread(s.via == UdpProvisionTask.class ? new UdpProvisionTask(payload, s.host, s.port, true, false)
                : s.via == SslSocketSender.class ? new SslSocketSender(payload, s.host, s.port, true, false)
                : new TcpProvisionTask(payload, s.host, s.port, true, false)).start();
    }
}
