// Helper of the stand-in for the SIP stack's Java API (org.pjsip.pjsua2), not part of that API: one SIP message as
// text, parsed or built, with the reply, digest and SDP pieces that Endpoint, Account, Call and the test SIP peer share.
package org.pjsip.pjsua2;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipMsg {
	public String first, body = "";
	public InetSocketAddress src;
	private final List<String[]> headers = new ArrayList<>();

	public SipMsg(String first) { this.first = first; }

	public static SipMsg parse(String text) {
		int end = text.indexOf("\r\n\r\n");
		String[] lines = text.substring(0, end).split("\r\n");
		SipMsg m = new SipMsg(lines[0]);
		for (int i = 1; i < lines.length; i++) {
			int c = lines[i].indexOf(':');
			m.add(lines[i].substring(0, c).trim(), lines[i].substring(c + 1).trim());
		}
		m.body = text.substring(end + 4);
		return m;
	}

	public static SipMsg request(String method, String uri, String local, String from, String to, String callId, int cseq) {
		return new SipMsg(method + " " + uri + " SIP/2.0").add("Via", "SIP/2.0/UDP " + local + ";rport;branch=z9hG4bK" + id())
				.add("Max-Forwards", "70").add("From", from).add("To", to).add("Call-ID", callId).add("CSeq", cseq + " " + method);
	}

	public String header(String name) {
		for (String[] x : headers)
			if (x[0].equalsIgnoreCase(name))
				return x[1];
		return null;
	}

	public SipMsg add(String name, String value) {
		headers.add(new String[] {name, value});
		return this;
	}

	public SipMsg sdp(String ip, String direction) {
		body = "v=0\r\no=- 1 1 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio 4000 RTP/AVP 0\r\na=" + direction + "\r\n";
		return add("Content-Type", "application/sdp");
	}

	public boolean isRequest() { return !first.startsWith("SIP/"); }

	public int code() { return Integer.parseInt(first.substring(8, 11)); }

	public String method() { return header("CSeq").split(" ")[1]; }

	public int cseq() { return Integer.parseInt(header("CSeq").split(" ")[0]); }

	/** A message of this one's transaction: its Via, From, Call-ID and CSeq number with the given To. */
	private SipMsg derive(String first, String method, String to) {
		SipMsg m = new SipMsg(first);
		for (String[] x : headers)
			if (x[0].equals("Via"))
				m.add("Via", x[1]);
		return m.add("From", header("From")).add("To", to).add("Call-ID", header("Call-ID")).add("CSeq", cseq() + " " + method);
	}

	/** The response to this request; tag, when given, goes into a To that has none yet. */
	public SipMsg reply(int code, String tag) {
		String to = header("To");
		return derive("SIP/2.0 " + code + " " + reason(code), method(), tag == null || to.contains(";tag=") ? to : to + ";tag=" + tag);
	}

	/** The ACK to a final error response to this INVITE. */
	public SipMsg ack(SipMsg response) { return derive("ACK" + first.substring(6), "ACK", response.header("To")); }

	/** The CANCEL of this INVITE. */
	public SipMsg cancel() { return derive("CANCEL" + first.substring(6), "CANCEL", header("To")); }

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(first).append("\r\n");
		for (String[] x : headers)
			b.append(x[0]).append(": ").append(x[1]).append("\r\n");
		return b.append("Content-Length: ").append(body.getBytes(UTF_8).length).append("\r\n\r\n").append(body).toString();
	}

	public static String reason(int code) {
		return switch (code) {
			case 100 -> "Trying";
			case 180 -> "Ringing";
			case 200 -> "OK";
			case 401 -> "Unauthorized";
			case 403 -> "Forbidden";
			case 404 -> "Not Found";
			case 408 -> "Request Timeout";
			case 481 -> "Call/Transaction Does Not Exist";
			case 486 -> "Busy Here";
			case 487 -> "Request Terminated";
			case 603 -> "Decline";
			default -> "Status " + code;
		};
	}

	/** The first group of regex in text, or null. */
	public static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		return m.find() ? m.group(1) : null;
	}

	/** A parameter of a header value (tag=, realm="..."). */
	public static String param(String value, String name) { return find("[;,\\s]" + name + "=\"?([^\";,]+)", value); }

	/** The URI of a From, To or Contact value. */
	public static String uri(String value) {
		int a = value.indexOf('<');
		return a < 0 ? value.split(";")[0] : value.substring(a + 1, value.indexOf('>'));
	}

	public static String user(String uri) { return uri.substring(uri.indexOf(':') + 1, uri.indexOf('@')); }

	public static InetSocketAddress address(String uri) {
		String[] hp = uri(uri).replaceFirst("^sip:([^@]*@)?", "").split(":");
		return new InetSocketAddress(hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : 5060);
	}

	public static String id() { return UUID.randomUUID().toString(); }

	/** The MD5 digest response (RFC 2617, no qop). */
	public static String digest(String user, String realm, String password, String method, String uri, String nonce) {
		return md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
	}

	private static String md5(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
