package com.valvilix.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the operator's provisioning server: answers the dialer's provisioning and balance
 * requests ("key=value" lines) over TCP and TLS (two length bytes, then the payload) and UDP (one
 * datagram) on loopback, computed from the operators and balances in a properties file.
 */
public class ProvisioningServer {
    public static final String DEFAULT_DATA = "stubs/servers/provisioning.properties";
    static final String[] FIELDS = {"brand", "footer", "switch_port", "signalling", "bss", "bss_ports",
            "bss_protocols", "bss_modes", "sig_attempts", "peers"};

    final Properties data = new Properties();
    final Path dataPath;
    final Map<String, Map<String, String>> last = new ConcurrentHashMap<>();
    ServerSocket tcp, tls;
    DatagramSocket udp;
    Thread[] threads;

    public ProvisioningServer() throws IOException {
        dataPath = Paths.get(DEFAULT_DATA);
        try (Reader in = Files.newBufferedReader(dataPath, StandardCharsets.UTF_8)) {
            data.load(in);
        }
    }

    public int port(String name) {
        return Integer.parseInt(data.getProperty(name).trim());
    }

    /** The fields of the last request of this type ("provision" or "balance"), or null. */
    public Map<String, String> lastRequest(String type) {
        return last.get(type);
    }

    public void start() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        char[] password = data.getProperty("keystore_password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(dataPath.resolveSibling(data.getProperty("keystore")).toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tcp = new ServerSocket(port("tcp_port"), 50, loopback);
        tls = context.getServerSocketFactory().createServerSocket(port("tls_port"), 50, loopback);
        udp = new DatagramSocket(new InetSocketAddress(loopback, port("udp_port")));
        threads = new Thread[] {daemon(() -> accept(tcp)), daemon(() -> accept(tls)), daemon(this::serveUdp)};
    }

    /** Closes the three sockets and waits until they no longer listen. */
    public void stop() throws Exception {
        tcp.close();
        tls.close();
        udp.close();
        for (Thread t : threads)
            t.join(2000);
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    void accept(ServerSocket server) {
        try {
            while (true) {
                Socket s = server.accept();
                daemon(() -> serve(s));
            }
        } catch (IOException closed) {
        }
    }

    /** Framed requests on one connection until the client closes it. */
    void serve(Socket s) {
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            DataOutputStream out = new DataOutputStream(c.getOutputStream());
            while (true) {
                byte[] request = new byte[in.readUnsignedShort()];
                in.readFully(request);
                byte[] reply = answer(request, request.length);
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        } catch (IOException done) {
        }
    }

    void serveUdp() {
        byte[] buf = new byte[65535];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] reply = answer(buf, p.getLength());
                udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            }
        } catch (IOException closed) {
        }
    }

    byte[] answer(byte[] request, int len) {
        Map<String, String> fields = new HashMap<>();
        for (String line : new String(request, 0, len, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0)
                fields.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        String type = fields.get("type"), op = "op." + fields.get("opcode") + ".";
        boolean known = data.getProperty(op + "brand") != null;
        String balance = data.getProperty("balance." + fields.get("username"));
        StringBuilder reply = new StringBuilder();
        if (type != null)
            last.put(type, fields);
        if ("provision".equals(type) && !known)
            reply.append("status=INVALID_OPCODE\n");
        else if ("provision".equals(type)) {
            reply.append("status=OK\n");
            for (String field : FIELDS) {
                String value = data.getProperty(op + field);
                if (value != null)
                    for (String v : value.split("\\|"))
                        reply.append(field).append('=').append(v.trim()).append('\n');
            }
        } else if ("balance".equals(type) && balance != null)
            reply.append("balance=").append(balance).append('\n');
        else if ("balance".equals(type) && known)
            reply.append("hello=1\n");
        else
            reply.append("error=").append(type == null ? "unreadable request" : "unknown user").append('\n');
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }
}
