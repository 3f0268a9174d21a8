// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): the endpoint, with one UDP transport on loopback. Its
// receive thread hands each message to one worker thread, which does the SIP work of Account and Call and runs their
// callbacks; every message sent or received goes whole to the log writer.
package org.pjsip.pjsua2;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Endpoint {
	static Endpoint ep;
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "pjsua"));
	/** Account or Call by Call-ID; used on the worker thread only. */
	final Map<String, Object> dialogs = new HashMap<>();
	/** Incoming INVITEs by call id until a Call attaches to them. */
	final Map<Integer, SipMsg> incoming = new ConcurrentHashMap<>();
	final List<Account> accounts = new ArrayList<>();
	final AtomicInteger callIds = new AtomicInteger();
	private DatagramSocket socket;
	private LogWriter writer;
	private String userAgent;

	public Endpoint() { ep = this; }

	public void libCreate() {}

	public void libInit(EpConfig config) {
		writer = config.log.writer;
		userAgent = config.ua.userAgent;
	}

	public void libStart() {}

	public Version libVersion() { return new Version(); }

	public AudDevManager audDevManager() { return new AudDevManager(); }

	public void transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
		socket = new DatagramSocket(config.port, InetAddress.getLoopbackAddress());
		daemon(this::receive, "pjsua-udp").start();
	}

	public void libDestroy() {
		socket.close();
		worker.shutdownNow();
	}

	public void delete() {}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private void receive() {
		byte[] b = new byte[65535];
		try {
			while (true) {
				DatagramPacket p = new DatagramPacket(b, b.length);
				socket.receive(p);
				String text = new String(b, 0, p.getLength(), UTF_8);
				InetSocketAddress from = (InetSocketAddress) p.getSocketAddress();
				post(0, () -> onMessage(text, from));
			}
		} catch (IOException e) {
			// the transport was closed
		}
	}

	void post(long delayMs, Runnable r) {
		worker.schedule(() -> {
			try {
				r.run();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}, delayMs, TimeUnit.MILLISECONDS);
	}

	private void onMessage(String text, InetSocketAddress from) {
		log("RX " + text.length() + " bytes from", from, text);
		SipMsg m = SipMsg.parse(text);
		m.src = from;
		Object o = dialogs.get(m.header("Call-ID"));
		if (o instanceof Account)
			((Account) o).onMessage(m);
		else if (o instanceof Call)
			((Call) o).onMessage(m);
		else if (m.first.startsWith("INVITE ")) {
			int id = callIds.getAndIncrement();
			incoming.put(id, m);
			send(m.reply(100, null), from);
			accounts.get(0).onIncomingCall(new OnIncomingCallParam(id));
		} else if (m.isRequest() && !m.first.startsWith("ACK "))
			send(m.reply(481, null), from);
	}

	void send(SipMsg m, InetSocketAddress to) {
		String text = m.toString();
		byte[] b = text.getBytes(UTF_8);
		log("TX " + b.length + " bytes to", to, text);
		try {
			socket.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			log(e.toString());
		}
	}

	private void log(String what, InetSocketAddress peer, String text) {
		log(what + " UDP " + peer.getHostString() + ":" + peer.getPort() + ":\n" + text + "--end msg--");
	}

	void log(String line) {
		if (writer != null)
			writer.write(new LogEntry(line));
	}

	private String local() { return socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort(); }

	String contact(AccountConfig config) { return "<sip:" + SipMsg.user(config.idUri) + "@" + local() + ">"; }

	SipMsg request(String method, String uri, String from, String to, String callId, int cseq) {
		return SipMsg.request(method, uri, local(), from, to, callId, cseq).add("User-Agent", userAgent);
	}

	/** Where requests of the account go: its first proxy, else the URI itself. */
	InetSocketAddress destination(AccountConfig config, String uri) {
		return SipMsg.address(config.sip.proxies.isEmpty() ? uri : config.sip.proxies.get(0));
	}
}
