/*
 * Watches connectivity broadcasts for Wi-Fi and mobile networks and, when a network comes back
 * after being seen down, sends the device's current IP address to the native tunnel's media
 * socket. One string state held by the receiver drives this, with the values NULL, CONNECTED and
 * DISCONNECTED. The first event only records a state, and a disconnect records DISCONNECTED. Only
 * a change from DISCONNECTED to CONNECTED pushes an address. Wi-Fi addresses come from
 * WifiManager, and mobile addresses come from scanning the network interfaces.
 */
package com.valvilix.tpdialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;
import org.pjsip.pjsua2.SettingsTunnel;

/**
 * {@link BroadcastReceiver} to receive Connectivity change events.
 */
class NetworkChangeReceiver extends BroadcastReceiver {

    /**
     * Used only as the context for looking up WifiManager.
     */
    final MainActivity activity;

    /**
     * A single state is shared by both network types. For example, Wi-Fi going down and mobile
     * then connecting counts as a reconnect and pushes the mobile address.
     */
    String connectionState="NULL";

    NetworkChangeReceiver(MainActivity activity){
        this.activity = activity;
    }

    /**
     * Walks every interface in enumeration order and returns the first non-loopback address of the
     * requested family. IPv6 results have their zone suffix removed, so "fe80::1%wlan0" becomes
     * "FE80::1%WLAN0" and then "FE80::1". Returns an empty string if nothing matches.
     */
    public String getLocalIpAddress(boolean useIPv4) {
        String sAddr;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface iface : interfaces) {
                for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing changes only the hex letters of IPv6 text; IPv4 dotted text
                        // is left as it is.
                        sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else if (!isIPv4) {
                            // strip the IPv6 zone suffix ('%')
                            int delim = sAddr.indexOf('%');
                            return delim < 0 ? sAddr : sAddr.substring(0, delim);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while enumerating interfaces gives the same empty-string result as
            // finding no match.
            return "";
        }
        return "";
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // Only the network info extra drives the state logic below; the other three extras are
        // read just for debug logging.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        String reason =  intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        NetworkInfo currentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        Log.d("ng", "Network Changed"+noConnectivity);
        Log.d("ng", "Network Changed" + reason);
        Log.d("ng", "Network Changed" + isFailover);
        if (currentNetworkInfo != null)
        Log.d("ng", "Network Changed" + currentNetworkInfo.toString());

        if (currentNetworkInfo != null) {
            // The type name is compared case-insensitively, and networks that are neither WIFI nor
            // MOBILE are ignored entirely.
            if (currentNetworkInfo.getTypeName().equalsIgnoreCase("WIFI"))
            {
                // Losing the connection from NULL or CONNECTED records DISCONNECTED, and a
                // repeated disconnect changes nothing.
                if(!currentNetworkInfo.isConnected()) {
                    if(connectionState.equals("NULL")) {
                        connectionState = "DISCONNECTED";
                    }
                    else if(connectionState.equals("CONNECTED")){

                        connectionState = "DISCONNECTED";
                    }
                }
                else {

                    // The first event seen while connected only records CONNECTED. No address is
                    // pushed, because there was no earlier disconnect.
                    if (connectionState.equals("NULL")) {

                        connectionState = "CONNECTED";
                    } else if (connectionState.equals("DISCONNECTED")) {

                        connectionState = "CONNECTED";
                        WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                        // WifiInfo gives the IPv4 address as an int with the first octet in the
                        // lowest byte. For example, 0x0101A8C0 is formatted as 192.168.1.1.
                        int ipAddress = wm.getConnectionInfo().getIpAddress();

                        String ip = String.format("%d.%d.%d.%d",
                                (ipAddress & 0xff),
                                (ipAddress >> 8 & 0xff),
                                (ipAddress >> 16 & 0xff),
                                (ipAddress >> 24 & 0xff));
                        Log.d("ng","IP="+ip);
                        // The native call receives both the address text and its character count.
                        SettingsTunnel.updateMediaSocket(ip, ip.length());
                    }
                }

            }
            else if(currentNetworkInfo.getTypeName().equalsIgnoreCase("MOBILE")){

                if(!currentNetworkInfo.isConnected()) {
                    if(connectionState.equals("NULL")) {

                        connectionState = "DISCONNECTED";
                    }
                    else if(connectionState.equals("CONNECTED")){

                        connectionState = "DISCONNECTED";
                    }
                }
                else {

                    if (connectionState.equals("NULL")) {

                        connectionState = "CONNECTED";

                    } else if (connectionState.equals("DISCONNECTED")) {

                        connectionState = "CONNECTED";

                        // The mobile path scans the interfaces for the first non-loopback IPv4
                        // address. If none is found, an empty string and a length of 0 are passed
                        // to the tunnel.
                        String ip =getLocalIpAddress(true);
                        Log.d("ng","IP Mobile ="+ip);
                        SettingsTunnel.updateMediaSocket(ip, ip.length());

                    }


                }

            }
        }

    }

}
