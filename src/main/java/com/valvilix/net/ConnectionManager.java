package com.valvilix.net;

import android.os.Message;
import android.util.Log;

import com.valvilix.tpdialer.MainActivity;
import com.valvilix.tpdialer.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Walks the provisioning peers: the peers file, then the provision_servers resource in random
 * order, over TCP; when both run out, the same lists over UDP; then message 22. Each step starts
 * one task on its own thread. The walk's position is static, shared by every instance.
 */
public class ConnectionManager {
    public static final String PEERS_FILE = "appfile.txt";

    public static ProvisioningManager session;
    public static boolean balanceNotified, stopped, fileMode, fileFallback, provisioningStarted;
    public static String errorMessage;
    public static int connectState, helloReceived;

    static String[] peers = {}, servers = {};
    /** Next position in the TCP peers, TCP servers, UDP peers and UDP servers walks. */
    static int[] next = new int[4];
    static boolean udpStarted, gaveUp;

    public void loadPeersFromFile(byte[] payload) {
        String text = new FileStore(MainActivity.appContext).read(PEERS_FILE).trim();
        List<String> list = Arrays.asList(MainActivity.appContext.getResources().getStringArray(R.array.provision_servers));
        Collections.shuffle(list);
        peers = text.isEmpty() ? new String[0] : text.split(";");
        servers = list.toArray(new String[0]);
        next = new int[4];
        udpStarted = gaveUp = false;
        connectOtherPeer(payload);
    }

    public void connectOtherPeer(byte[] payload) {
        fileMode = true;
        if (!start(payload, peers, 0))
            connectRandomProvision(payload);
    }

    public void connectRandomProvision(byte[] payload) {
        fileMode = false;
        if (!start(payload, servers, 1) && !udpStarted) {
            udpStarted = true;
            connectUdpPeer(payload);
        }
    }

    public void connectUdpPeer(byte[] payload) {
        fileFallback = true;
        if (!start(payload, peers, 2))
            connectProvisionUdp(payload);
    }

    public void connectProvisionUdp(byte[] payload) {
        fileFallback = false;
        if (!start(payload, servers, 3) && !gaveUp) {
            gaveUp = true;
            Message.obtain(MainActivity.sharedHandler, 22).sendToTarget();
        }
    }

    /** Starts the task for the next "host:port" of walk 0-3 (2 and 3 over UDP); false when none is left. */
    static synchronized boolean start(byte[] payload, String[] list, int walk) {
        if (next[walk] >= list.length)
            return false;
        String peer = list[next[walk]++].trim();
        Log.d("ng", "Provisioning peer " + peer + " walk " + walk);
        int colon = peer.lastIndexOf(':');
        String host = peer.substring(0, colon);
        int port = Integer.parseInt(peer.substring(colon + 1));
        new Thread(walk < 2 ? new TcpProvisionTask(payload, host, port, false, false)
                : new UdpProvisionTask(payload, host, port, false, false)).start();
        return true;
    }
}
