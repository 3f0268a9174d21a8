// Stand-in for the operator's SIP switch, for tests and the start command: a registrar with a digest check and the
// far end of calls, over UDP on 127.0.0.1, with its port, users and answer delay from sip-peer.properties.
package com.valvilix.stubs;

import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.SipMsg;

public class SipPeer {
    public static final String DEFAULT_DATA = "stubs/servers/sip-peer.properties";

    /** One call: the INVITE that started it, and this side's From and To for in-dialog requests. */
    static class Dialog {
        SipMsg invite;
        String tag = SipMsg.id(), caller, localFrom, remoteTo, target;
        InetSocketAddress destination;
        int cseq = 1;
        boolean outgoing, answered, ended;
    }

    final Properties data = new Properties();
    final int port;
    final String realm;
    final Map<String, String> contacts = new HashMap<>();
    final Map<String, Dialog> dialogs = new HashMap<>();
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    DatagramSocket socket;
    Dialog last;

    /** Milliseconds from 180 to 200 on calls to the peer. */
    public volatile long answerDelay;
    /** DTMF digits received by INFO, in order. */
    public final StringBuffer dtmf = new StringBuffer();
    /** Whether the last re-INVITE put the call on hold (a=sendonly). */
    public volatile boolean held;
    /** The SDP connection address of the last INVITE received. */
    public volatile String sdpAddress;
    /** The final status the user's side gave to the peer's last call (200, 486, 487, 603...), 0 before. */
    public volatile int calleeStatus;

    public SipPeer() throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(DEFAULT_DATA), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        port = Integer.parseInt(data.getProperty("port"));
        realm = data.getProperty("realm");
        answerDelay = Long.parseLong(data.getProperty("answer_delay"));
    }

    public void start() throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::receive, "sip-peer");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        socket.close();
        timer.shutdownNow();
    }

    public synchronized boolean isRegistered(String user) {
        return contacts.containsKey(user);
    }

    /** Calls a registered user from the given number; false when the user is not registered. */
    public synchronized boolean call(String from, String user) {
        String contact = contacts.get(user);
        if (contact == null)
            return false;
        Dialog d = new Dialog();
        d.outgoing = true;
        d.target = contact;
        d.destination = SipMsg.address(contact);
        String uri = "sip:" + from + "@" + local();
        d.localFrom = "<" + uri + ">;tag=" + d.tag;
        d.remoteTo = "<" + contact + ">";
        d.invite = SipMsg.request("INVITE", contact, local(), d.localFrom, d.remoteTo, SipMsg.id(), 1)
                .add("Contact", "<" + uri + ">").sdp("127.0.0.1", "sendrecv");
        dialogs.put(d.invite.header("Call-ID"), d);
        last = d;
        calleeStatus = 0;
        send(d.invite, d.destination);
        return true;
    }

    /** Cancels the peer's last call while it is not answered. */
    public synchronized void cancel() {
        if (last.outgoing && !last.answered)
            send(last.invite.cancel(), last.destination);
    }

    /** Ends the last call, in either direction, with a BYE. */
    public synchronized void bye() {
        last.ended = true;
        send(SipMsg.request("BYE", last.target, local(), last.localFrom, last.remoteTo, last.invite.header("Call-ID"), ++last.cseq),
                last.destination);
    }

    void receive() {
        byte[] b = new byte[65535];
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(b, b.length);
                socket.receive(p);
                SipMsg m = SipMsg.parse(new String(b, 0, p.getLength(), StandardCharsets.UTF_8));
                m.src = (InetSocketAddress) p.getSocketAddress();
                handle(m);
            }
        } catch (IOException e) {
            // the socket was closed
        }
    }

    synchronized void handle(SipMsg m) {
        String method = m.method();
        Dialog d = dialogs.get(m.header("Call-ID"));
        if (!m.isRequest()) {
            if (d != null && d.outgoing && method.equals("INVITE"))
                answered(d, m);
        } else if (method.equals("REGISTER"))
            register(m);
        else if (method.equals("INVITE") && d == null)
            invite(m);
        else if (d == null && !method.equals("ACK"))
            send(m.reply(481, null), m.src);
        else if (method.equals("INVITE")) {
            sdpAddress = SipMsg.find("c=IN IP4 (\\S*)", m.body);
            held = m.body.contains("a=sendonly");
            send(m.reply(200, null).add("Contact", "<sip:peer@" + local() + ">").sdp("127.0.0.1", held ? "recvonly" : "sendrecv"), m.src);
        } else if (!method.equals("ACK")) {
            send(m.reply(200, null), m.src);
            if (method.equals("INFO") && m.body.contains("Signal="))
                dtmf.append(SipMsg.find("Signal=(.)", m.body));
            if (method.equals("CANCEL") && !d.answered)
                send(d.invite.reply(487, d.tag), d.destination);
            if (method.equals("BYE") || method.equals("CANCEL"))
                d.ended = true;
        }
    }

    /** 401 with a challenge, then 404 for an unknown user, 403 for a wrong digest, else 200 keeping the Contact. */
    void register(SipMsg m) {
        String auth = m.header("Authorization");
        if (auth == null) {
            send(m.reply(401, null).add("WWW-Authenticate", "Digest realm=\"" + realm + "\", nonce=\"" + SipMsg.id() + "\", algorithm=MD5"), m.src);
            return;
        }
        String user = SipMsg.param(auth, "username"), expires = m.header("Expires");
        String[] account = account(user);
        if (account == null)
            send(m.reply(404, null), m.src);
        else if (!SipMsg.digest(user, realm, account[0], "REGISTER", SipMsg.param(auth, "uri"), SipMsg.param(auth, "nonce"))
                .equals(SipMsg.param(auth, "response")))
            send(m.reply(403, null), m.src);
        else {
            if ("0".equals(expires))
                contacts.remove(user);
            else
                contacts.put(user, SipMsg.uri(m.header("Contact")));
            send(m.reply(200, SipMsg.id()).add("Contact", m.header("Contact")).add("Expires", expires == null ? "300" : expires), m.src);
        }
    }

    /** A new call to the peer: 100 and 180, then 200 after the answer delay, unless past the caller's call limit. */
    void invite(SipMsg m) {
        sdpAddress = SipMsg.find("c=IN IP4 (\\S*)", m.body);
        String caller = SipMsg.user(SipMsg.uri(m.header("From")));
        String[] account = account(caller);
        send(m.reply(100, null), m.src);
        if (account == null) {
            send(m.reply(404, null), m.src);
            return;
        }
        long calls = dialogs.values().stream().filter(x -> !x.outgoing && !x.ended && caller.equals(x.caller)).count();
        if (calls >= Integer.parseInt(account[1])) {
            SipMsg r = m.reply(403, null);
            r.first = "SIP/2.0 403 STATUS_CALL_LIMIT_REACHED";
            send(r, m.src);
            return;
        }
        Dialog d = new Dialog();
        d.invite = m;
        d.caller = caller;
        d.destination = m.src;
        d.localFrom = m.header("To") + ";tag=" + d.tag;
        d.remoteTo = m.header("From");
        d.target = SipMsg.uri(m.header("Contact"));
        dialogs.put(m.header("Call-ID"), d);
        last = d;
        send(m.reply(180, d.tag), m.src);
        timer.schedule(() -> answer(d), answerDelay, TimeUnit.MILLISECONDS);
    }

    synchronized void answer(Dialog d) {
        if (d.ended)
            return;
        d.answered = true;
        send(d.invite.reply(200, d.tag).add("Contact", "<sip:peer@" + local() + ">").sdp("127.0.0.1", "sendrecv"), d.destination);
    }

    /** A final response of the user's side to the peer's call; it is acknowledged. */
    void answered(Dialog d, SipMsg m) {
        int code = m.code();
        if (code < 200)
            return;
        calleeStatus = code;
        d.remoteTo = m.header("To");
        if (code < 300) {
            d.answered = true;
            d.target = SipMsg.uri(m.header("Contact"));
            send(SipMsg.request("ACK", d.target, local(), d.localFrom, d.remoteTo, m.header("Call-ID"), 1), d.destination);
        } else {
            d.ended = true;
            send(d.invite.ack(m), d.destination);
        }
    }

    String[] account(String name) {
        String v = data.getProperty("user." + name);
        return v == null ? null : v.split(",");
    }

    String local() {
        return "127.0.0.1:" + port;
    }

    void send(SipMsg m, InetSocketAddress to) {
        byte[] b = m.toString().getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(b, b.length, to));
        } catch (IOException e) {
            // the socket was closed
        }
    }
}
