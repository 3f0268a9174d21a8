// Stand-in for the SIP stack's Java API (org.pjsip.pjsua2): a call over the endpoint's UDP transport. makeCall sends
// an INVITE, new Call(account, id) attaches to an incoming one; answer, hangup, setHold (re-INVITE, sendonly),
// reinvite (sendrecv with the UNHOLD flag), dialDtmf (INFO) and delete do their SIP work on the worker thread, which
// reports states to onCallState and started audio to onCallMediaState.
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;

import java.net.InetSocketAddress;

public class Call {
	private final Endpoint ep = Endpoint.ep;
	private final Account account;
	private final String tag = SipMsg.id();
	/** localFrom and remoteTo are the From and To of this side's in-dialog requests. */
	private String callId, localFrom, remoteTo, target;
	private InetSocketAddress destination;
	/** The INVITE that started the call (received, or the last one sent). */
	private SipMsg invite;
	private int id, cseq = 1;
	private boolean deleted;
	volatile pjsip_inv_state state = PJSIP_INV_STATE_NULL;
	volatile int lastStatus;
	volatile long connectStart, connectEnd;
	volatile pjsua_call_media_status media;
	final boolean incoming;
	String remoteUri;

	public Call(Account acc, int id) {
		account = acc;
		this.id = id;
		invite = id < 0 ? null : ep.incoming.remove(id);
		incoming = invite != null;
		if (incoming) {
			callId = invite.header("Call-ID");
			localFrom = invite.header("To") + ";tag=" + tag;
			remoteTo = invite.header("From");
			remoteUri = SipMsg.uri(remoteTo);
			target = SipMsg.uri(invite.header("Contact"));
			destination = invite.src;
			state = PJSIP_INV_STATE_INCOMING;
			ep.dialogs.put(this.callId, this);
		}
	}

	public int getId() { return id; }

	public CallInfo getInfo() { return new CallInfo(this); }

	public Media getMedia(int index) { return new AudioMedia(); }

	public void onCallState(OnCallStateParam prm) {}

	public void onCallMediaState(OnCallMediaStateParam prm) {}

	public void makeCall(String uri, CallOpParam prm) throws Exception {
		// The CallOpParam is ignored here, whereas pjsua2 applies its call options and extra
		// headers to the INVITE.
		id = ep.callIds.getAndIncrement();
		callId = SipMsg.id();
		target = remoteUri = uri;
		localFrom = "\"" + SettingsTunnel.callerId + "\" <" + account.cfg.idUri + ">;tag=" + tag;
		remoteTo = "<" + uri + ">";
		destination = ep.destination(account.cfg, uri);
		state = PJSIP_INV_STATE_CALLING;
		ep.post(0, () -> {
			ep.dialogs.put(callId, this);
			sendInvite("sendrecv");
			setState(PJSIP_INV_STATE_CALLING);
		});
	}

	public void answer(CallOpParam prm) throws Exception {
		int code = prm.statusCode;
		ep.post(0, () -> {
			if (state.compareTo(PJSIP_INV_STATE_CONNECTING) >= 0)
				return;
			lastStatus = code;
			SipMsg r = invite.reply(code, tag);
			if (code < 200) {
				ep.send(r, destination);
				setState(PJSIP_INV_STATE_EARLY);
				return;
			}
			ep.send(r.add("Contact", ep.contact(account.cfg)).sdp(SettingsTunnel.mediaIp, "sendrecv"), destination);
			connectStart = System.currentTimeMillis();
			setState(PJSIP_INV_STATE_CONNECTING);
		});
	}

	public void hangup(CallOpParam prm) throws Exception {
		int code = prm.statusCode;
		ep.post(0, () -> {
			if (state == PJSIP_INV_STATE_DISCONNECTED)
				return;
			if (state.compareTo(PJSIP_INV_STATE_CONNECTING) >= 0) {
				ep.send(inDialog("BYE"), destination);
				end(lastStatus);
			} else if (incoming) {
				ep.send(invite.reply(code, tag), destination);
				end(code);
			} else
				ep.send(invite.cancel(), destination);
		});
	}

	public void setHold(CallOpParam prm) throws Exception {
		ep.post(0, () -> {
			cseq++;
			sendInvite("sendonly");
		});
	}

	/** A re-INVITE: with the UNHOLD flag the call leaves hold, else it keeps the direction of the last offer. */
	public void reinvite(CallOpParam prm) throws Exception {
		boolean unhold = (prm.opt.flag & pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue()) != 0;
		ep.post(0, () -> {
			cseq++;
			sendInvite(unhold || !invite.body.contains("a=sendonly") ? "sendrecv" : "sendonly");
		});
	}

	/**
	 * Digits go out as SIP INFO requests, one per digit with a fixed 160 duration; pjsua2's
	 * dialDtmf sends them as RFC 2833 RTP events instead.
	 */
	public void dialDtmf(String digits) throws Exception {
		ep.post(0, () -> {
			for (char d : digits.toCharArray()) {
				SipMsg m = inDialog("INFO").add("Content-Type", "application/dtmf-relay");
				m.body = "Signal=" + d + "\r\nDuration=160";
				ep.send(m, destination);
			}
		});
	}

	/** Frees the call; an incoming call that got no final response is refused with 486 as a missed call. */
	public void delete() {
		// An outgoing or answered call stays up after delete here, while pjsua2's Call destructor
		// hangs up a call that is still active.
		deleted = true;
		ep.post(0, () -> {
			if (incoming && state.compareTo(PJSIP_INV_STATE_CONNECTING) < 0) {
				ep.send(invite.reply(486, tag), destination);
				SettingsTunnel.userName = SipMsg.user(remoteUri);
				ep.log("Adding Missed Call Number " + SettingsTunnel.userName);
				end(486);
			}
		});
	}

	private SipMsg inDialog(String method) { return ep.request(method, target, localFrom, remoteTo, callId, ++cseq); }

	private void sendInvite(String direction) {
		invite = ep.request("INVITE", target, localFrom, remoteTo, callId, cseq).add("Contact", ep.contact(account.cfg))
				.sdp(SettingsTunnel.mediaIp, direction);
		ep.send(invite, destination);
	}

	void onMessage(SipMsg m) {
		String method = m.method();
		if (m.isRequest()) {
			if (method.equals("ACK")) {
				if (state == PJSIP_INV_STATE_CONNECTING)
					confirm();
				return;
			}
			ep.send(m.reply(200, null), m.src);
			if (method.equals("CANCEL") && state.compareTo(PJSIP_INV_STATE_CONNECTING) < 0) {
				ep.send(invite.reply(487, tag), destination);
				end(487);
			} else if (method.equals("BYE"))
				end(lastStatus);
			return;
		}
		int code = m.code();
		if (!method.equals("INVITE") || code < 180)
			return;
		boolean reinvite = state == PJSIP_INV_STATE_CONFIRMED;
		if (!reinvite) {
			remoteTo = m.header("To");
			lastStatus = code;
		}
		if (code >= 300)
			ep.send(invite.ack(m), destination);
		else if (code >= 200) {
			if (!reinvite)
				target = SipMsg.uri(m.header("Contact"));
			ep.send(ep.request("ACK", target, localFrom, remoteTo, callId, m.cseq()), destination);
		}
		if (reinvite) {
			if (code < 300)
				mediaState(invite.body.contains("a=sendonly") ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
						: pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
		} else if (code < 200)
			setState(PJSIP_INV_STATE_EARLY);
		else if (code < 300) {
			connectStart = System.currentTimeMillis();
			setState(PJSIP_INV_STATE_CONNECTING);
			confirm();
		} else
			end(code);
	}

	private void setState(pjsip_inv_state s) {
		state = s;
		if (!incoming)
			SettingsTunnel.ringback = s == PJSIP_INV_STATE_EARLY && lastStatus == 180 ? 1 : 0;
		if (!deleted)
			onCallState(new OnCallStateParam());
	}

	private void confirm() {
		setState(PJSIP_INV_STATE_CONFIRMED);
		ep.log("Audio channel update");
		mediaState(pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE);
	}

	private void mediaState(pjsua_call_media_status status) {
		media = status;
		if (!deleted)
			onCallMediaState(new OnCallMediaStateParam());
	}

	private void end(int code) {
		lastStatus = code;
		if (connectStart > 0)
			connectEnd = System.currentTimeMillis();
		ep.dialogs.remove(callId);
		setState(PJSIP_INV_STATE_DISCONNECTED);
	}
}
