/*
 * Parses replies as "key=value" text. A provisioning reply fills this session's parallel per-entry
 * arrays and settings, hands an entry to the tunnel, and posts numbered messages to MainActivity's
 * handler. A balance reply sets the static pin or the hello flag. Static flags and pin are shared
 * across sessions; the arrays belong to one instance, indexed by currentIndex - 1.
 */
package com.valvilix.net;

import android.os.Message;
import android.util.Log;

import com.valvilix.tpdialer.MainActivity;

import org.pjsip.pjsua2.SettingsTunnel;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Decodes the provisioning and balance replies. An instance is the session of the peer that
 * answered: the signalling entries (arrays read at currentIndex - 1), switch port, footer, brand.
 */
public class ProvisioningManager {
    /**
     * Set together with provisioningDecoded after a reply with status OK and signalling entries,
     * and never cleared here.
     */
    public static boolean configReceived;
    public static boolean provisioningDecoded;
    public static String pin;

    public String[] signallingIps, encryptionKeys;
    public int[] portRangeFlags, signallingPortStarts, signallingPortEnds, signallingPort3s, signallingPort4s,
            signallingPort5s, encryptionTypes, applicationModes, childCounts, packetsPerChild, signallingModes,
            transportModes;
    public int signallingCount, currentIndex, switchPort;
    public String footer, brandName;

    /** The peer that this session talks to, and the task class that reaches it. */
    final String host;
    final int port;
    /**
     * Set from the runtime class of the task given to the constructor, so a subclass such as
     * SslSocketSender is recorded as itself.
     */
    final Class<?> via;

    public ProvisioningManager(String host, int port, Runnable task) {
        this.host = host;
        this.port = port;
        via = task.getClass();
    }

    /** "key=value" lines; a repeated key keeps its values joined by '\n'. */
    static HashMap<String, String> parse(byte[] buf, int len) {
        HashMap<String, String> map = new HashMap<>();
        for (String line : new String(buf, 0, len, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0)
                continue;
            String key = line.substring(0, eq).trim(), old = map.get(key), value = line.substring(eq + 1).trim();
            map.put(key, old == null ? value : old + "\n" + value);
        }
        return map;
    }

    static int number(String value) {
        // A missing key reads as 0. Any other text must be an integer, since "" or words make
        // parseInt throw.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    static void post(int what) {
        Message.obtain(MainActivity.sharedHandler, what).sendToTarget();
    }

    /**
     * Status missing posts 15, status not "OK" posts 21, and no signalling posts 24. Each of these
     * returns before anything is stored.
     */
    public void handleProvisioningResponse(byte[] buf, int len, boolean saved) {
        ConnectionManager.provisioningStarted = true;
        HashMap<String, String> reply = parse(buf, len);
        String status = reply.get("status"), signalling = reply.get("signalling");
        Log.d("ng", "Provisioning status " + status);
        if (status == null) {
            post(15);
            return;
        }
        if (!status.equals("OK")) {
            post(21);
            return;
        }
        if (signalling == null) {
            post(24);
            return;
        }
        // ip,rangeFlag,portStart,portEnd,port3,port4,port5,encType,encKey,appMode,childCount,packetsPerChild,sigMode,tpMode
        String[] entries = signalling.split("\n");
        int n = entries.length;
        // Indexed by field position. Rows 0 and 8 stay unused because the ip and key are strings
        // kept in their own arrays.
        int[][] columns = new int[14][n];
        signallingIps = new String[n];
        encryptionKeys = new String[n];
        for (int i = 0; i < n; i++) {
            // The -1 limit keeps trailing empty fields, so each entry must still hold all 14
            // fields. Every numeric field must parse.
            String[] f = entries[i].split(",", -1);
            signallingIps[i] = f[0].trim();
            encryptionKeys[i] = f[8].trim();
            for (int j = 1; j < 14; j++)
                if (j != 8)
                    columns[j][i] = number(f[j]);
        }
        portRangeFlags = columns[1];
        signallingPortStarts = columns[2];
        signallingPortEnds = columns[3];
        signallingPort3s = columns[4];
        signallingPort4s = columns[5];
        signallingPort5s = columns[6];
        encryptionTypes = columns[7];
        applicationModes = columns[9];
        childCounts = columns[10];
        packetsPerChild = columns[11];
        signallingModes = columns[12];
        transportModes = columns[13];
        signallingCount = n;
        switchPort = number(reply.get("switch_port"));
        footer = reply.get("footer");
        brandName = reply.get("brand");
        // Set to 1 so applySettings advances first. With 3 entries it moves to 1 % 3 + 1 = 2,
        // making entry 1 the first one used. With one entry it stays 1, giving entry 0.
        currentIndex = 1;
        configReceived = true;
        provisioningDecoded = true;
        applySettings(this);
        // Only a fresh reply, not a saved one, stores the bss settings and rewrites the peers
        // file. A reply without peers empties that file.
        if (!saved) {
            MainActivity.prefs.edit()
                    .putString(MainActivity.interProtoPrefKey, reply.get("bss"))
                    .putString(MainActivity.portStorePrefKey, reply.get("bss_ports"))
                    .putString(MainActivity.protoStorePrefKey, reply.get("bss_protocols"))
                    .putString(MainActivity.appProtoPrefKey, reply.get("bss_modes"))
                    .putInt(MainActivity.sigAttemptPrefKey, number(reply.get("sig_attempts")))
                    .commit();
            String peers = reply.get("peers");
            new FileStore(MainActivity.appContext).write(ConnectionManager.PEERS_FILE, peers == null ? "" : peers);
        }
        post(12);
        post(13);
        // Message 25 marks a reply without switch_port, in which case switchPort was left at 0.
        if (reply.get("switch_port") == null)
            post(25);
    }

    /** With several entries moves to the next one (wrapping), and hands it to the tunnel. */
    public void applySettings(ProvisioningManager s) {
        // Wraps around. With currentIndex 3 of 3 it moves to 3 % 3 + 1 = 1, which is entry 0.
        if (s.signallingCount > 1)
            s.currentIndex = s.currentIndex % s.signallingCount + 1;
        int i = s.currentIndex - 1;
        SettingsTunnel.setSignallingEntry(s.signallingIps[i], s.encryptionTypes[i], s.encryptionKeys[i],
                s.applicationModes[i], s.childCounts[i], s.packetsPerChild[i], s.signallingModes[i], s.transportModes[i]);
    }

    /**
     * balance takes priority over hello. A hello only sets the flag and posts nothing. A reply
     * with neither posts 23.
     */
    public void handleBalanceResponse(byte[] buf, int len) {
        HashMap<String, String> reply = parse(buf, len);
        if (reply.get("balance") != null) {
            pin = reply.get("balance");
            post(11);
        } else if (reply.get("hello") != null)
            ConnectionManager.helloReceived = 1;
        else
            post(23);
    }
}
